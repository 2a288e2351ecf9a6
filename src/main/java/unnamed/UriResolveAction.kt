/*
 * Runs one of four settings lookups, chosen by kind (0, 1, 2, or any other value), and reports the
 * result through the channel scope. Each branch sends a state reducer before and after its lookup,
 * then emits a success or failure effect.
 */
package unnamed

public class UriResolveAction
public constructor(private val source: SettingsRepository, private val kind: Int) {
    public suspend operator fun invoke(scope: ChannelScope) {
        when (kind) {
            0 -> {
                scope.send(StateReducer(10))
                // runCatching turns an exception from resolving the open path into a failed
                // result, so this branch emits OpenPathFailed instead of throwing.
                val target = runCatching { source.saveSettings.resolvePathOpen() }
                scope.send(StateReducer(11))
                val result: UriEffect =
                    if (target.isSuccess) OpenPathResolved(target.getOrThrow()) else OpenPathFailed
                scope.emit(result)
            }
            1 -> {
                scope.send(StateReducer(15))
                val resolved = source.dataSource.getAutoDeleteFlag()
                scope.send(StateReducer(16))
                val result: SettingsEffect =
                    if (resolved.isSuccess) RefreshSucceeded else RefreshFailed
                scope.emit(result)
            }
            2 -> {
                scope.send(StateReducer(17))
                val snapshot = source.dataSource.getPreferencesSnapshot()
                scope.send(StateReducer(18))
                val result: SettingsEffect =
                    if (snapshot.isSuccess) SnapshotLoaded(snapshot.getOrThrow()) else SnapshotFailed
                scope.emit(result)
            }
            else -> {
                scope.send(StateReducer(19))
                val resolved = source.dataSource.getDefaultPathSaveFlag()
                scope.send(StateReducer(20))
                val result: UriEffect =
                    if (resolved.isSuccess) SaveDirectoryLoaded(resolved.getOrThrow()) else SaveDirectoryFailed
                scope.emit(result)
            }
        }
    }
}
