/*
 * Collects one of two flows for the save-path selection fragment. In kind 1, each emitted
 * preference map updates the shown default path. In kind 0, each event either launches the picker
 * or resolves the chosen uri and moves the fragment on.
 */
package unnamed

import android.net.Uri
import com.calmezo.tom.exiferaser.R
import com.calmezo.tom.exiferaser.imageSavePathSelection.ui.ImageSavePathSelectionFragment
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// Kind 0 acts on the screen's events, kind 1 shows the stored save location.
class FragmentStateCollector(private val fragment: ImageSavePathSelectionFragment, private val kind: Int) :
    kotlinx.coroutines.flow.FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (kind == 1) {
            val saved = (value as PreferenceMap)[PreferenceKey<String>("default_path_save")]
            // With no stored path, or a stored uri without a last path segment, the label falls
            // back to the default location string.
            fragment.binding?.defaultPath?.text = saved?.let { Uri.parse(it).lastPathSegment } ?: fragment.getString(R.string.default_location)
            return
        }
        when (value) {
            is UriEffect -> fragment.picker.launch(value.uri.takeIf { it != Uri.EMPTY })
            NoUriEffect -> fragment.picker.launch(null)
            is SelectionResolvedEvent -> {
                val query = SelectionQuery(value.uri, fragment.viewModel.settings, true, null)
                // The query runs through its raw invoke on this coroutine's continuation, so
                // proceed is reached only after the query completes or resumes.
                suspendCoroutineUninterceptedOrReturn<Any?> { query.invokeRaw(it) }
                fragment.proceed(value.uri)
            }
            is UriResolvedEvent -> fragment.proceed(value.uri)
        }
    }
}
