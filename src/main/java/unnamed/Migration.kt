/*
 * Builds the screens' view models from the application-wide graph and the fragment's arguments,
 * passing any other class to the given default factory.
 */
package unnamed

import android.net.Uri
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Argument keys: URIS holds the images to process and SAVE_PATH their target folder.
 */
const val URIS = "com.calmezo.tom.exiferaser.URIS"
const val SAVE_PATH = "com.calmezo.tom.exiferaser.SAVE_PATH"
const val DISPLAY_NAME = "com.calmezo.tom.exiferaser.DISPLAY_NAME"

// Creates the screens' view models from the program's graph and the fragment's arguments.
fun createHiltFactory(fragment: Fragment, default: ViewModelProvider.Factory): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            // Asked at each creation; the graph is kept per application, so every view model
            // shares the same settings and repositories.
            val graph = FragmentComponent.of(fragment.requireContext())
            val args = fragment.arguments
            return when (modelClass) {
                ViewModelState::class.java -> ViewModelState(graph.details)
                ImageSavePathSelectionViewModel::class.java -> ImageSavePathSelectionViewModel(graph.saveSettings, graph.store)
                SettingsViewModel::class.java -> SettingsViewModel(graph.saveSettings, graph.repository)
                // Missing arguments give an empty list of images and Uri.EMPTY as the save path
                // rather than null.
                ImageProcessingViewModel::class.java -> ImageProcessingViewModel(
                    graph.repository,
                    graph.details,
                    args?.let { BundleCompat.getParcelableArrayList(it, URIS, Uri::class.java) }.orEmpty(),
                    args?.let { BundleCompat.getParcelable(it, SAVE_PATH, Uri::class.java) } ?: Uri.EMPTY,
                )
                else -> default.create(modelClass, extras)
            } as T
        }
    }
