package unnamed

import kotlinx.coroutines.sync.Mutex

class DataStoreUpdate(
    val mutex: Mutex,
    val initializer: BooleanHolder,
    val holder: ValueHolder,
    val writeGate: SingleProcessDataStore,
 ) {

    suspend fun updateData(transform: suspend (Any?) -> Any?): Any? {
        // Take the lock, apply the transform and persist only when the data changed
        mutex.lock()
        try {
            // Throws once initialization is complete; the finally block still releases the lock.
            check(!initializer.value) {
                "InitializerApi.updateData should not be called after initialization is complete."
            }
            val newData = transform(holder.value)
            // Equal data skips the commit, and holder changes only after commit returns, so a
            // failing commit keeps the old value.
            if (newData != holder.value) {
                writeGate.commit(newData, false)
                holder.value = newData
            }
            return holder.value
        } finally {
            mutex.unlock(null)
        }
    }
}
