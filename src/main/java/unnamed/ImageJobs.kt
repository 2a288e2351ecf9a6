package unnamed

import android.content.Intent
import android.graphics.ColorSpace
import android.net.Uri
import com.calmezo.tom.exiferaser.core.image.ImageProcessingSummary
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

typealias ExifReader = SaveSettings
typealias ImageProcessor = Config
typealias CaptureResult = BaseState
/**
 * This and the four names after it are all SaveSettingsRepository.
 */
typealias SettingsRepository = SaveSettingsRepository
typealias SaveSettingsOwner = SaveSettingsRepository
typealias UriHandler = SaveSettingsRepository
typealias BatchHandler = SaveSettingsRepository
typealias ListConsumer = SaveSettingsRepository

// The end of a batch, after every image's state.
object CaptureComplete : BaseState() {
    override fun describeContents() = 0
    /**
     * Writes nothing: the object has no state.
     */
    override fun writeToParcel(dest: android.os.Parcel, flags: Int) = Unit
}

// Options of one run: which name/uri pair the summary uses, and the store's pending init tasks.
class ProcessingOptions {
    var usePrimary = false
    var pendingTasks: List<suspend (DataStoreUpdate) -> Unit>? = null
}

// A value that a block fills in for its caller.
open class OptionValue<T>(var value: T)

// Runs block to the end even when the caller is cancelled, so a started save is not left halfway.
suspend fun executeAndPersistMediaOperation(context: CoroutineContext, block: suspend (CoroutineScope) -> Unit): Result<Unit> =
    runCatching { withContext(context + NonCancellable) { block(this) } }

interface SaveSettingsHost {
    val settings: SaveSettings
}

/**
 * The processing owner over the one settings store: it processes, shares and deletes images on the
 * configured dispatcher.
 */
class SaveSettingsRepository(@JvmField val saveSettings: SaveSettings, @JvmField val config: Config) : SaveSettingsHost {
    override val settings: SaveSettings get() = saveSettings
    val dataSource: SaveSettings get() = saveSettings

    @Suppress("UNCHECKED_CAST")
    suspend fun process(uri: Uri): Result<FinishedSingleState> =
        withContext(config.dispatcher, SuspendWorker(uri, this, null, 5) as suspend CoroutineScope.() -> Result<FinishedSingleState>)

    @Suppress("UNCHECKED_CAST")
    suspend fun share(uris: List<Uri>): Result<Intent> =
        withContext(config.dispatcher, SuspendWorker(this, uris, null, 4) as suspend CoroutineScope.() -> Result<Intent>)

    @Suppress("UNCHECKED_CAST")
    suspend fun deleteAll(uris: List<Uri>): Result<Int> =
        withContext(config.dispatcher, SuspendWorker(uris, this, null, 9) as suspend CoroutineScope.() -> Result<Int>)
}

// Stores a string setting through the worker's kind 10.
fun StringBlock(settings: SaveSettings, key: String, kind: Int) = SuspendWorker(settings, key, null, kind)

/**
 * One image's save: the summary starts on the original, then the cleaned copy is saved and its
 * values are copied into the holders.
 */
class ImageProcessingBlock(
    private val uriAfter: OptionValue<Uri?>,
    private val exifReader: ExifReader,
    private val filenameAfter: OptionValue<String?>,
    private val processor: ImageProcessor,
    private val author: OptionValue<String?>,
    private val mimeType: OptionValue<String?>,
    private val colorSpaceProfile: OptionValue<ColorSpace.Named?>,
    private val isImageSelectionMode: Boolean,
    private val filenameBefore: OptionValue<String?>,
    private val originalFilename: String,
    private val uriBefore: OptionValue<Uri?>,
    private val originalUri: Uri,
    private val isSuffixEnabled: Boolean,
    private val preserveOriginal: Boolean,
    private val options: ProcessingOptions,
) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        uriBefore.value = originalUri
        filenameBefore.value = originalFilename
        // usePrimary is true while the save runs; if it throws, it stays true and the
        // after-holders keep their values.
        options.usePrimary = true
        // The original is deleted only in image selection mode when preserveOriginal is false.
        val save = SaveUriCoroutine(processor, originalUri, isSuffixEnabled, exifReader.resolvePathSave(), exifReader, !preserveOriginal && isImageSelectionMode, null)
        // getOrThrow rethrows the save's failure, skipping the updates below.
        val saved = withContext(processor.dispatcher, save as suspend CoroutineScope.() -> Result<ImageProcessingSummary>).getOrThrow()
        uriAfter.value = saved.uri
        filenameAfter.value = saved.name
        mimeType.value = saved.extension
        author.value = saved.author
        colorSpaceProfile.value = saved.colorSpaceProfile
        options.usePrimary = false
    }
}

// One image of a batch: cleaned, copied into the folder, and its state at the given progress.
class UriEntryProcessor(
    private val progress: Int,
    private val entry: Uri,
    private val config: Config,
    private val savePath: Uri,
    private val defaultSavePath: String,
    private val shareByDefault: Boolean,
    private val legacySelection: Boolean,
    private val skipPathSelection: Boolean,
) {
    // With skipPathSelection the stored save path is used, otherwise the folder chosen for this batch.
    @Suppress("UNCHECKED_CAST")
    suspend fun run(): CaptureResult = coroutineScope {
        val resolver = config.context.contentResolver
        val folder = if (skipPathSelection) Uri.parse(defaultSavePath) else savePath
        runCatching {
            // Flags 3: strip the metadata and keep the orientation.
            val image = ResolverBlock.read(resolver, entry, 3)
            val name = image.uri.lastPathSegment
            try {
                // The original's type from the resolver wins over the cleaned one.
                val transfer = UriTransferTask(image.uri, resolver, name, resolver.getType(entry) ?: image.mimeType, folder, null)
                val saved = transfer(this).let { (it as Result<Uri>).getOrThrow() }
                FinishedSingleState(ImageProcessingSummary(name, image.mimeType, image.author, saved, false, image.colorSpaceProfile), progress)
            } finally {
                // The temp copy is deleted whether the transfer succeeds or fails.
                deleteTemp(image.uri)
            }
        }.getOrElse {
            ErrorLogger.logError()
            val name = runCatching { ResolverBlock.displayName(resolver, entry) }.getOrElse { entry.lastPathSegment }
            FinishedSingleState(ImageProcessingSummary(name, null, null, entry, true, null), progress)
        }
    }
}

// Processes one image from the settings: the summary of its cleaned copy at 100 %.
@Suppress("UNUSED_PARAMETER")
class UriTask(private val uri: Uri?, private val handler: UriHandler?, completion: Continuation<Any?>?) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = runCatching {
        val settings = handler!!.settings
        val uri = uri!!
        // Falls back to the last path segment, then to an empty name.
        val displayName = settings.queryTitle(settings.context.contentResolver, uri, false) ?: uri.lastPathSegment.orEmpty()
        // A failed read counts as false, so the original is kept.
        val autoDelete = settings.getAutoDeleteFlag().getOrDefault(false)
        val task = ImageSummaryTask(
            ProcessingOptions(), OptionValue(null), OptionValue(null), OptionValue(null), OptionValue(null),
            OptionValue(null), OptionValue(null), OptionValue(null), 100, settings, handler.config,
            settings.getLegacySelectionFlag(), displayName, uri, settings.getDisplayNameSuffixFlag(), !autoDelete
        )
        coroutineScope { with(task) { summarize() } }
    }
}

/**
 * Background work by kind: 3 builds the share intent for the images, 4 deletes the originals and
 * counts them, 5 stores the default open path.
 */
@Suppress("UNUSED_PARAMETER")
class BackgroundTask(private val first: Any?, private val second: Any?, completion: Continuation<Any?>?, private val kind: Int) :
    suspend (CoroutineScope) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? = runCatching {
        when (kind) {
            3 -> {
                // Copied into an ArrayList, which putParcelableArrayListExtra needs.
                val uris = ArrayList(second as List<Uri>)
                // An empty list also takes the SEND_MULTIPLE branch.
                val intent = if (uris.size == 1) {
                    Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
                } else {
                    Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                }
                intent.setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            4 -> {
                // Failed deletes are not thrown; only successful ones are counted.
                val context = (second as SaveSettingsRepository).config.context
                (first as List<Uri>).count { uri -> runCatching { deleteOriginal(context, uri) }.isSuccess }
            }
            else -> {
                // Every kind other than 3 and 4 lands here.
                val settings = first as SaveSettings
                settings.dataSource.edit(PreferenceUpdates(0, null, settings.defaultPathOpen, second))
                Unit
            }
        }
    }
}

/**
 * Collects a batch's states: each image's state becomes the screen's, the saved copies are
 * remembered, and at the end they are shared when the settings say so before the end is posted.
 */
@Suppress("UNUSED_PARAMETER")
class ResolverCallback(kind: Int, private val scope: ChannelScope, private val owner: SaveSettingsOwner) :
    kotlinx.coroutines.flow.FlowCollector<Any?> {
    /**
     * Never cleared, so an instance serves one batch.
     */
    private val saved = ArrayList<Uri>()

    override suspend fun emit(value: Any?) {
        if (value is FinishedSingleState) {
            scope.send(StateUpdate(0, value))
            // Summaries with usePrimary set are not shared.
            if (!value.imageProcessingSummary.usePrimary) saved += value.imageProcessingSummary.uri
        } else if (value === CaptureComplete) {
            // With nothing saved no share happens; a failed share emits null.
            if (owner.settings.getImageShareByDefault() && saved.isNotEmpty()) scope.emit(owner.share(saved).getOrNull())
            // The end is posted after any share intent.
            scope.emit(CaptureComplete)
        }
    }
}
