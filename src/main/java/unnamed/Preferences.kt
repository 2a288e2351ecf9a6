package unnamed

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

typealias SelectionStore = SaveSettings
typealias TransformBlock = SuspendLambdaDispatch
typealias IntBlock = BooleanBlock

// A setting's name; keys with the same name are the same key.
class PreferenceKey<T>(@JvmField val name: String) {
    /**
     * Only the name counts: PreferenceKey<String>("a") equals PreferenceKey<Boolean>("a"), so keys
     * of different types under one name share one entry.
     */
    override fun equals(other: Any?) = other is PreferenceKey<*> && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = name
}

// The stored settings; a frozen map can no longer be changed.
class PreferenceMap(private val map: LinkedHashMap<PreferenceKey<*>, Any?>, frozen: Boolean) {
    @JvmField
    val frozen = AtomicBoolean(frozen)

    val state: PreferenceMap get() = this

    fun asMap(): Map<PreferenceKey<*>, Any?> = map

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: PreferenceKey<T>): T? = map[key] as T?

    operator fun set(key: PreferenceKey<*>, value: Any?) {
        // Throws IllegalStateException on a frozen map.
        check(!frozen.get()) { "Stored settings cannot change" }
        map[key] = value
    }

    /**
     * Equal by contents alone; the frozen flag does not count.
     */
    override fun equals(other: Any?) = other is PreferenceMap && other.map == map
    override fun hashCode() = map.hashCode()
    override fun toString() = map.toString()
}

interface ValueSerializer {
    fun getDefaultValue(): Any
    fun writeTo(outputStream: OutputStream, value: Any?)
    fun readFrom(inputStream: InputStream): Any
}

// What reads and changes the settings.
interface SettingsSource {
    fun getData(): Flow
    fun updateData(transform: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any?

    @Suppress("UNCHECKED_CAST")
    fun settingsFlow(): kotlinx.coroutines.flow.Flow<PreferenceMap> =
        getData() as kotlinx.coroutines.flow.Flow<PreferenceMap>

    // Edits a mutable copy of the settings with block.
    fun edit(block: Function2<Any?, Any?, Any?>, cont: Continuation<Any?>): Any? = updateData(SuspendLambdaDispatch(block, null, 4), cont)
}

/**
 * Passes the current continuation straight on; if edit returns the suspension marker, the caller
 * suspends.
 */
suspend fun SettingsSource.edit(block: Function2<Any?, Any?, Any?>): Any? = suspendCoroutineUninterceptedOrReturn { edit(block, it) }

object DefaultValues {
    // Keeping the orientation is the default.
    const val imageOrientation = 1
}

// An edit of the mutable settings: kind 6 stores the chosen save path and its skip flag, kind 0
// sets key first to value second. It never suspends.
class PreferenceUpdates(private val kind: Int, completion: Continuation<Any?>?, private val first: Any?, private val second: Any?) : Function2<Any?, Any?, Any?> {
    override fun invoke(settings: Any?, continuation: Any?): Any? {
        val map = settings as PreferenceMap
        if (kind == 6) {
            // The path is stored as text and read back with Uri.parse.
            map[PreferenceKey<String>("default_path_save")] = first.toString()
            map[PreferenceKey<Boolean>("save_path_selection_skip")] = second
        } else {
            map[first as PreferenceKey<*>] = second
        }
        // Unit means the edit finished without suspending.
        return Unit
    }
}

// Stores one setting: the kind names the key; an Int goes to the orientation, and kind 1 stores the
// orientation flag as 1 or 0.
class BooleanBlock(private val settings: SaveSettings, private val value: Any?, private val kind: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val key: PreferenceKey<*>
        var stored = value
        when {
            // An Int always goes to the orientation key, whatever the kind.
            value is Int -> key = settings.imageOrientation
            kind == 1 -> {
                key = settings.imageOrientation
                // Only true gives 1; false, null or any other value gives 0.
                stored = if (value == true) 1 else 0
            }
            else -> key = when (kind) {
                0 -> settings.autoDelete
                2 -> settings.imageShareByDefault
                3 -> settings.defaultDisplayNameSuffix
                4 -> settings.legacyImageSelection
                else -> settings.savePathSelectionSkip
            }
        }
        settings.dataSource.edit(PreferenceUpdates(0, null, key, stored))
    }
}

// Reads the settings: kind 9 the whole map, kind 2 the save path, kind 3 the auto-delete flag.
class SettingsBlock(private val settings: SaveSettings, private val kind: Int) : suspend (CoroutineScope) -> Result<Any?> {
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> = runCatching {
        val map = settings.dataSource.settingsFlow().first()
        // No saved path gives Uri.EMPTY. The auto-delete flag is true only when true is stored, so
        // a missing value reads false.
        when (kind) {
            9 -> map
            2 -> map[settings.defaultPathSave]?.let(Uri::parse) ?: Uri.EMPTY
            else -> map[settings.autoDelete] == true
        }
    }
}

// The document's display name, without its extension when extractTitle is set; null if unknown.
class QueryBlock(private val resolver: ContentResolver, private val uri: Uri, private val extractTitle: Boolean) {
    val value: String?
        get() {
            // A failed query, no row or a null name all give null.
            val name = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            }.getOrNull() ?: return null
            // Cuts at the last dot, so photo.v2.jpg gives photo.v2; a name with no dot is kept
            // whole.
            return if (extractTitle) name.substringBeforeLast('.') else name
        }
}

// The save path's display name, or null.
suspend fun SaveSettings.loadSavePathName(): String? = queryTitle(context.contentResolver, resolvePathSave())

suspend fun SaveSettings.hasSavedUri(): Boolean = UriChecks.isNotEmpty(resolvePathSave())

suspend fun SaveSettings.getSavedUri(): Result<Uri> = runCatching { resolvePathSave() }

data class SettingsSnapshot(
    val savePathSelectionSkip: Boolean,
    val savePath: String?,
    val savePathName: String?,
    val imageShareByDefault: Boolean,
    val imageSelectionMode: Boolean,
    val nightMode: Boolean,
    val filenameSuffix: String,
    val suffixEnabled: Boolean,
    val randomizeFilename: Boolean,
    val preferencesV1: Result<PreferenceMap>,
)
