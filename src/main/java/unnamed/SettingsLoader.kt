package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class SettingsLoader(
    private val viewModel: SettingsViewModel
) {
    /**
     * Emits exactly one snapshot per collection; later repository changes are not observed.
     */
    suspend fun FlowCollector<SettingsSnapshot>.streamSettings() {
        val repository = viewModel.repository
        val savePathSelectionSkip = repository.isSavePathSelectionSkipped()
        // Only the save path and its name are loaded on the repository's dispatcher; the other
        // reads run in the collector's context.
        val savePath = withContext(repository.dispatcher) { repository.loadSavePath() }
        val savePathName = withContext(repository.dispatcher) { repository.loadSavePathName() }
        val imageShareByDefault = repository.shouldShareImageByDefault()
        val imageSelectionMode = repository.isImageSelectionModeEnabled()
        val nightMode = repository.isNightModeEnabled()
        val filenameSuffix = repository.getFilenameSuffix()
        val suffixEnabled = repository.isSuffixEnabled()
        val randomizeFilename = repository.isRandomizeFilenameEnabled()
        val preferencesV1 = repository.getPreferencesV1()
        // Arguments are positional, so this order must match the SettingsSnapshot constructor.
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
