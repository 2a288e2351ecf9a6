package unnamed

import kotlinx.coroutines.sync.Mutex

/**
 * Runs the pending tasks of [request] once, then closes the updater and
 * returns the stored value together with its hash and the current version.
 */
public class SnapshotCollector public constructor(
    public val repo: SingleProcessDataStore,
    public val request: ProcessingOptions
) {
    public suspend operator fun invoke(): Data {
        val lock = Mutex()
        val closed = BooleanHolder()
        val latest = ObjectHolder()
        // The holder starts with the stored value, so the tasks run against current data.
        latest.value = repo.readSnapshot(true).value
        val updater = SnapshotUpdater(lock, closed, latest, repo)
        val tasks = request.pendingTasks
        if (tasks != null) {
            for (task in tasks) {
                task(updater)
            }
        }
        // Cleared so a later call does not run the same tasks again.
        request.pendingTasks = null
        // The closed flag is set while holding the lock shared with the updater.
        lock.lock()
        try {
            closed.value = true
        } finally {
            lock.unlock(null)
        }
        val data = latest.value
        // A null value gives hash 0.
        val hash = data?.hashCode() ?: 0
        val version = repo.versionCounter().currentVersion()
        return Data(hash, version, data)
    }
}
