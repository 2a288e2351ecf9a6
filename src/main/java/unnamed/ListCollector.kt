/*
 * Turns each SelectionMessage into a list and forwards it to a downstream FlowCollector, using a
 * hand-written suspend state machine. Label 0 builds the list and calls downstream, and label 1 is
 * the resume after downstream suspended. Example: with type 0, first entry A and items [B, C], the
 * list is [A, B, C]. With type 2, the same input gives an empty list.
 */
package unnamed

import java.util.ArrayList
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class ListCollector(@JvmField val downstream: FlowCollector, @JvmField val type: Int) : FlowCollector {
    override fun collect(value: Any?, continuation: Continuation<Any?>): Any? {
        val state: ListCollectState
        // A state object whose label has the sign bit set is being resumed, so the bit is cleared
        // and that object is reused instead of wrapping a new one.
        if (continuation is ListCollectState && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label -= Int.MIN_VALUE
            state = continuation
        } else {
            state = ListCollectState(this, continuation)
        }
        val result = state.result
        if (state.label != 0) {
            if (state.label != 1) {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            throwOnFailure(result)
        } else {
            throwOnFailure(result)
            val message = value as SelectionMessage
            val list = ArrayList<Any?>()
            val first = message.firstEntry
            if (first != null && type == 0) {
                list.add(first)
            }
            val more = message.moreEntries
            if (more != null) {
                val items = more.items
                if (items != null) {
                    // The first [type] entries of the list are skipped.
                    list.addAll(CollectionUtils.drop(items, type))
                }
            }
            // Label becomes 1 before the downstream call, so a resume lands in the branch that
            // only rethrows a failure.
            state.label = 1
            val emitted = downstream.collect(list, state)
            if (emitted === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
        }
        return Unit
    }
}
