/*
 * Moves or copies a document to the open or save destination from the owner's save settings and
 * reports the outcome through a channel scope. Kind 0 takes the open path, and any other kind
 * takes the save path.
 */
package unnamed

import android.net.Uri

public class UriFetchAction public constructor(private val owner: SaveSettingsRepository, private val kind: Int) {
    public suspend operator fun invoke(scope: ChannelScope) {
        val fetcher = owner.saveSettings
        return when (kind) {
            0 -> prepareOpen(scope, fetcher)
            else -> prepareSave(scope, fetcher)
        }
    }

    private suspend fun prepareOpen(scope: ChannelScope, saveSettings: SaveSettings) {
        val sourceUri: Uri = Uri.EMPTY
        val destination: Uri = saveSettings.resolvePathOpen()
        val mapped = saveSettings.moveDocument(sourceUri, destination)
        // On failure, only the failed effect is emitted, and the early return skips the state
        // update.
        if (mapped.isFailure) {
            scope.emit(OpenTransferFailed)
            return
        }
        // On success, a state update is sent before the done effect is emitted.
        scope.send(StateUpdate(16))
        scope.emit(OpenTransferDone)
    }

    private suspend fun prepareSave(scope: ChannelScope, saveSettings: SaveSettings) {
        val sourceUri: Uri = Uri.EMPTY
        val destination: Uri = saveSettings.resolvePathSave()
        val stubResult = saveSettings.copyDocument(sourceUri, destination)
        if (stubResult.isFailure) {
            scope.emit(SaveTransferFailed)
            return
        }
        scope.send(StateUpdate(17))
        scope.emit(SaveTransferDone)
    }
}
