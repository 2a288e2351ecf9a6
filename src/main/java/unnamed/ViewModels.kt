package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calmezo.tom.exiferaser.R
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow

typealias HostScreen = ViewModelHolder
typealias BindingHost = ViewModelHolder
typealias HostCallbacks = FlowEmitter
typealias HostViewModel = ViewModelState

// Which metadata kinds the image had: exif, xmp, extended xmp, ICC profile, Photoshop.
data class DetailsFlags(
    val hasExif: Boolean,
    val hasXmp: Boolean,
    val hasExtendedXmp: Boolean,
    val hasIccp: Boolean,
    val hasPhotoshop: Boolean,
)

// The details of the processed image; text names its extension blocks, or is empty.
data class DetailsState(val text: String, val flags: DetailsFlags)

// The details of the last processed image, shared by the summary and the details dialog.
class DetailsRepository {
    /**
     * Until the first publish, observers see empty text and every flag false.
     */
    private val state = MutableStateFlow(DetailsState("", DetailsFlags(false, false, false, false, false)))

    /**
     * As a StateFlow, it gives a late collector the latest details. Equal details, compared with
     * the data class's equals, are not emitted again.
     */
    fun observe(): kotlinx.coroutines.flow.Flow<Any?> = state

    fun publish(details: DetailsState) {
        state.value = details
    }
}

class ViewModelState(@JvmField val repository: DetailsRepository) : ViewModel()

interface UriController {
    val resolver: SavePathResolver
}

// Resolves the save location from the settings, for the state machines' explicit continuations.
class SavePathResolver(private val settings: SaveSettings) {
    fun resolveUri(cont: Continuation<Any?>): Any? = callForResult(cont) { settings.getSavedUri() }

    fun resolveSelection(cont: Continuation<Any?>): Any? = callForResult(cont) { settings.getSavedUri() }
}

// The save-path screen's flows: its container's updates, and the settings store as source.
class SavePathRepository(private val container: Container, @JvmField val source: SettingsSource) {
    fun updates(): kotlinx.coroutines.flow.Flow<Any?> = container.updates()
}

fun SettingsSource.data(): kotlinx.coroutines.flow.Flow<Any?> = settingsFlow()

class ImageSavePathSelectionViewModel(override val settings: SaveSettings, store: SettingsSource) :
    ViewModel(), UriController, SaveSettingsHost {
    // The state starts as null. Work in viewModelScope is cancelled when the view model is
    // cleared.
    private val container = Container(viewModelScope, null, this)
    override val resolver = SavePathResolver(settings)
    val repository = SavePathRepository(container, store)

    fun dispatch(block: Any) = container.dispatch(block)
}

// At most two thumbnails decode at a time.
private val thumbnailPermits = PermitSemaphore(2)

/**
 * Processes the images it was started with: one through the processing owner, several as a batch
 * into the chosen folder; the originals are deleted afterwards when the settings say so.
 */
class ImageProcessingViewModel(
    private val owner: SaveSettingsRepository,
    private val details: DetailsRepository,
    uris: List<Uri>,
    savePath: Uri,
) : ViewModel() {
    private val container = Container(viewModelScope, null, this)
    val state: StateFlow<Any?> get() = container.state
    // receiveAsFlow hands each effect to only one collector, so a second collector takes effects
    // away from the first.
    val effects: kotlinx.coroutines.flow.Flow<Any?> = container.events.receiveAsFlow()
    val settings: SaveSettings get() = owner.settings
    val config: Config get() = owner.config

    private fun intent(block: suspend (ChannelScope) -> Unit) = container.dispatch(block)

    // One intent, so that the steps run in turn: the details, then the processing.
    init {
        intent { scope ->
            uris.lastOrNull()?.let { publishDetails(it) }
            // An empty list publishes no details and processes nothing.
            if (uris.size == 1) {
                // getOrThrow makes a failed process throw inside the intent, so the state update
                // and the share are skipped.
                val result = owner.process(uris[0]).getOrThrow()
                scope.send(StateUpdate(0, result))
                // The share runs only when sharing is on by default and the summary's usePrimary
                // is false.
                if (settings.getImageShareByDefault() && !result.imageProcessingSummary.usePrimary) share()
            } else if (uris.size > 1) {
                CoverArtLoader(owner, uris, savePath)(scope)
                // A failed flag read counts as off. The originals are deleted only after the whole
                // batch, and only when both flags hold.
                if (settings.getAutoDeleteFlag().getOrDefault(false) && settings.getLegacySelectionFlag()) owner.deleteAll(uris)
            }
        }
    }

    // Reads, without changing it, which metadata the original holds.
    private suspend fun publishDetails(uri: Uri) {
        // When the query fails, nothing is published and the earlier details stay.
        val image = settings.queryDocument(config.context.contentResolver, uri, false, false).getOrNull() ?: return
        // The queried copy is deleted at once. After this, only its kinds list is read.
        deleteTemp(image.uri)
        val kinds = image.kinds
        val text = if ("extension" in kinds) config.context.getString(R.string.extension) else ""
        details.publish(DetailsState(text, DetailsFlags("exif" in kinds, "xmp" in kinds, "extended_xmp" in kinds, "iccp" in kinds, "photoshop" in kinds)))
    }

    // The saved image's thumbnail, or null when it cannot be decoded.
    suspend fun thumbnail(uri: Uri): Bitmap? = runCatching {
        val resolver = config.context.contentResolver
        // A null input stream makes the !! throw inside runCatching, so thumbnail gives null
        // instead of failing.
        val decode = RateLimitedExecutor(Accessor { resolver.openInputStream(uri)!! }, BitmapFactory.Options(), thumbnailPermits, config.dispatcher)
        (suspendCoroutineUninterceptedOrReturn<Any?> { decode.execute(it) } as TaskResult).bitmap
    }.getOrNull()

    // Posts the share intent of the saved image.
    fun share() {
        // Nothing happens unless a single image has finished, so a batch is never shared from
        // here.
        val finished = state.value as? FinishedSingleState ?: return
        intent { scope ->
            owner.share(listOf(finished.imageProcessingSummary.uri)).getOrNull()?.let { scope.emit(it) }
        }
    }
}

// The settings' view model: its intents run through its container, and settings streams one
// snapshot of the stored values.
class SettingsViewModel(@JvmField val repository: SaveSettings, @JvmField val owner: SaveSettingsRepository) :
    ViewModel(), SaveSettingsHost {
    /**
     * Unlike the other view models, this container starts from a ScreenState rather than null.
     */
    private val container = Container(viewModelScope, ScreenState(), this)
    override val settings: SaveSettings get() = repository
    val state: StateFlow<Any?> get() = container.state
    val effects: kotlinx.coroutines.flow.Flow<Any?> = container.events.receiveAsFlow()
    /**
     * The flow is cold: every collector runs streamSettings again and gets its own snapshot.
     */
    val snapshots: kotlinx.coroutines.flow.Flow<SettingsSnapshot> = flow { with(SettingsLoader(this@SettingsViewModel)) { streamSettings() } }

    fun dispatch(block: Any) = container.dispatch(block)
}
