package unnamed

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import com.calmezo.tom.exiferaser.core.image.ImageProcessingSummary
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

// The suffix that marks a cleaned copy's name.
const val CLEANED_SUFFIX = "_cleaned"

/**
 * Always returns CLEANED_SUFFIX, whatever these settings hold.
 */
fun SaveSettings.getFilenameSuffix(): String = CLEANED_SUFFIX

// Where processing runs: the app's context, and the dispatcher for file and resolver work.
class Config(@JvmField val context: Context, @JvmField val dispatcher: CoroutineDispatcher)

object ErrorLogger {
    @JvmStatic
    fun logError() {
        Log.e("ImageProcessing", "processing failed")
    }
}

// What gives a context and cleans up after a failed transfer.
interface ErrorFactory {
    val context: Context

    companion object {
        // Deletes the temp file and its folder; the mask only tells move (12) and copy (4) apart.
        @JvmStatic
        fun cleanUp(store: ErrorFactory, resolver: ContentResolver, uri: Uri, cont: Continuation<Any?>, mask: Int): Any? {
            deleteTemp(uri)
            // Returns Unit at once, so a caller of this suspend-style entry never sees the
            // suspension marker.
            return Unit
        }
    }
}

// Removes a temp file of ours and its folder once that is empty.
fun deleteTemp(uri: Uri) {
    // Any URI that UriChecks.isCleanable refuses is left untouched.
    if (!UriChecks.isCleanable(uri)) return
    val file = File(uri.path!!)
    file.delete()
    // File.delete refuses a folder that still has entries, so the folder goes only when the temp
    // file was its last entry.
    file.parentFile?.delete()
}

// Deletes an original that the user picked: a document through its provider, else through the
// resolver.
fun deleteOriginal(context: Context, uri: Uri) {
    val resolver = context.contentResolver
    if (DocumentsContract.isDocumentUri(context, uri)) DocumentsContract.deleteDocument(resolver, uri)
    else resolver.delete(uri, null, null)
}

/**
 * Cleans the image behind sourceUri into a temp copy, names it after the settings (a random name,
 * or the suffix when copyFlag is set), moves it to targetUri and may delete the original.
 */
@Suppress("UNUSED_PARAMETER")
class SaveUriTask(
    private val config: Config,
    private val sourceUri: Uri,
    private val copyFlag: Boolean,
    private val targetUri: Uri,
    private val settings: SaveSettings,
    private val deleteOriginal: Boolean,
    completion: Continuation<Any?>?
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = runCatching {
        val resolver = config.context.contentResolver
        // getOrThrow turns a failed clean into the runCatching result, so no rename, move or
        // delete follows it.
        val image = settings.queryDocumentOrLegacy(resolver, sourceUri, settings.getImageOrientation() != 0, true).getOrThrow()
        val temp = File(image.uri.path!!)
        val base = when {
            // The random flag wins over copyFlag: 32 hex digits of a UUID with the dashes dropped,
            // cut to 16, such as 3f2a9c0e1b7d4e5f.
            settings.getRandomizeFileNamesFlag() -> UUID.randomUUID().toString().replace("-", "").take(16)
            copyFlag -> temp.nameWithoutExtension + CLEANED_SUFFIX
            else -> temp.nameWithoutExtension
        }
        // Keeps the temp file's extension, and adds no trailing dot when there is none; photo.jpg
        // with copyFlag becomes photo_cleaned.jpg.
        val named = File(temp.parentFile, if (temp.extension.isEmpty()) base else "$base.${temp.extension}")
        // An unchanged name needs no rename. A failed rename removes the temp copy before the
        // error, so nothing is left behind.
        if (named != temp && !temp.renameTo(named)) {
            deleteTemp(image.uri)
            throw FileNotFoundException("Unable to name $named")
        }
        val saved = settings.moveDocument(Uri.fromFile(named), targetUri).getOrThrow()
        // Runs only after the move succeeded; a failed move throws first and the original stays.
        if (deleteOriginal) deleteOriginal(config.context, sourceUri)
        ImageProcessingSummary(named.name, image.mimeType, image.author, saved, false, image.colorSpaceProfile)
    }
}

// Moves (kind 0) or copies (kind 1) the file at sourceUri into targetUri; a move deletes the source.
@Suppress("UNUSED_PARAMETER")
class UriCleanupTask(
    private val sourceUri: Uri,
    private val settings: ErrorFactory,
    private val targetUri: Uri,
    completion: Continuation<Any?>?,
    private val kind: Int
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val name = sourceUri.lastPathSegment
        val transfer = MigrationRunner(sourceUri, settings.context.contentResolver, name, URLConnection.guessContentTypeFromName(name), targetUri, null)
        val outcome = (transfer as suspend CoroutineScope.() -> Result<Uri>)(scope)
        // Only a successful move removes the source; a failed transfer keeps it, and a copy (kind
        // 1) never removes it.
        if (kind == 0 && outcome.isSuccess) deleteTemp(sourceUri)
        return outcome
    }
}

/**
 * Copies uri into a new document named name in the target folder (a document tree), or into the
 * shared images collection when no folder is set.
 */
@Suppress("UNUSED_PARAMETER")
class UriTransferTask(
    private val uri: Uri?,
    private val resolver: ContentResolver?,
    private val name: String?,
    private val type: String?,
    private val target: Uri?,
    completion: Continuation<Any?>?
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = runCatching {
        val resolver = resolver!!
        val mime = type ?: "image/*"
        // An empty target means no folder was chosen, so the copy goes to the shared images
        // collection.
        val created = if (UriChecks.isNotEmpty(target)) {
            val folder = DocumentsContract.buildDocumentUriUsingTree(target, DocumentsContract.getTreeDocumentId(target))
            DocumentsContract.createDocument(resolver, folder, mime, name!!)
        } else {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
            })
        } ?: throw FileNotFoundException("Unable to create $name in $target")
        try {
            resolver.openInputStream(uri!!)!!.use { input -> resolver.openOutputStream(created)!!.use { input.copyTo(it) } }
        } catch (failure: Exception) {
            // Removes the half-written item from where it was created; runCatching keeps a failed
            // delete from hiding the copy error thrown next.
            runCatching { if (UriChecks.isNotEmpty(target)) DocumentsContract.deleteDocument(resolver, created) else resolver.delete(created, null, null) }
            throw failure
        }
        created
    }
}
