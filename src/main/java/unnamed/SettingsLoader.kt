/*
 * Reads each settings value from the view model's repository in turn and emits them together as a
 * single SettingsSnapshot into the collecting flow.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class SettingsLoader(
    private val viewModel: SettingsViewModel
) {
    suspend fun FlowCollector<SettingsSnapshot>.streamSettings() {
        val repository = viewModel.repository
        val savePathSelectionSkip = repository.getSavePathSelectionSkip()
        // Only the save directory and its name are read inside withContext on the repository's
        // dispatcher; every other getter runs in the collector's own context.
        val savePath = withContext(repository.dispatcher) { repository.getSaveDirectory() }
        val savePathName = withContext(repository.dispatcher) { repository.loadSavePathName() }
        val imageShareByDefault = repository.getImageShareByDefault()
        val imageSelectionMode = repository.getLegacySelectionFlag()
        val nightMode = repository.getNightModeFlag()
        val filenameSuffix = repository.getFilenameSuffix()
        val suffixEnabled = repository.getDisplayNameSuffixFlag()
        val randomizeFilename = repository.getRandomizeFileNamesFlag()
        val preferencesV1 = repository.getPreferencesSnapshot()
        // Several arguments are Booleans passed by position, so their order must match the
        // SettingsSnapshot constructor exactly.
        emit(
            SettingsSnapshot(
                savePathSelectionSkip,
                savePath,
                savePathName,
                imageShareByDefault,
                imageSelectionMode,
                nightMode,
                filenameSuffix,
                suffixEnabled,
                randomizeFilename,
                preferencesV1
            )
        )
    }
}
