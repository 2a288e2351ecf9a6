package unnamed

import kotlinx.coroutines.sync.Mutex

class DataStoreUpdate(
    val mutex: Mutex,
    val initializationComplete: BooleanHolder,
    val currentData: ValueHolder,
    val store: SingleProcessDataStore,
 ) {

    suspend fun updateData(transform: suspend (Any?) -> Any?): Any? {
        // Take the lock, apply the transform and persist only when the data changed
        mutex.lock()
        try {
            // Throws once initialization is complete; the finally block still releases the lock.
            check(!initializationComplete.value) {
                "InitializerApi.updateData should not be called after initialization is complete."
            }
            val newData = transform(currentData.value)
            // Equal data skips the commit, and currentData changes only after commit returns, so a
            // failing commit keeps the old value.
            if (newData != currentData.value) {
                store.commit(newData, false)
                currentData.value = newData
            }
            return currentData.value
        } finally {
            mutex.unlock(null)
        }
    }
}
