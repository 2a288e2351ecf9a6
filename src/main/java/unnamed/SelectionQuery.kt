/*
 * Stores a selection uri through the selection store. A uri that fails UriChecks.isNotEmpty is
 * rejected. Otherwise store.dataSource.edit runs a PreferenceUpdates carrying the uri and flag,
 * and once that edit completes the body returns Result.success(Unit). The label records whether
 * the edit has been started, so a resume after it only rethrows a failure.
 */
package unnamed

import android.net.Uri
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class SelectionQuery(
    @JvmField val uri: Uri?,
    @JvmField val store: SelectionStore,
    @JvmField val flag: Boolean,
    completion: Continuation<Any?>?
) : StateMachineLambda(1, completion), RawSuspendFunction1 {
    @JvmField
    var label: Int = 0

    override fun invokeRaw(continuation: Any?): Any? {
        val completion = continuation as Continuation<Any?>
        // Each invoke runs on a new instance, so label starts at 0 and the edit is issued again.
        return SelectionQuery(uri, store, flag, completion).doResume(Unit)
    }

    override fun doResume(raw: Any?): Any? {
        val currentLabel = label
        if (currentLabel != 0) {
            if (currentLabel != 1) {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            throwOnFailure(raw)
        } else {
            throwOnFailure(raw)
            val uri = this.uri
            // isNotEmpty failing means Errors.illegalState("Empty selection") runs and null is returned before any
            // store write.
            if (!UriChecks.isNotEmpty(uri)) {
                Errors.illegalState("Empty selection")
                return null
            }
            val dataStore = store.dataSource
            val update = PreferenceUpdates(6, null, uri, flag)
            label = 1
            val updated = dataStore.edit(update, this)
            val suspended = COROUTINE_SUSPENDED
            if (updated === suspended) {
                return suspended
            }
        }
        // The result is wrapped in a Result as a success carrying Unit.
        return Result.success(Unit)
    }
}
