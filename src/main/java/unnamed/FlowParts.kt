/*
 * Small shared types for the state-flow code. They cover an event marker with its completion
 * singleton, a holder that posts updates and exposes a completion check taking a raw frame, and an
 * action pairing a kind with an event. They also include a channel wrapper, a send that hands a
 * raw continuation to callSuspending, and a list drop helper.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.SendChannel

interface StateEvent

object CompletedEvent : StateEvent

fun interface CompletionCheck {
    fun check(frame: Continuation<Any?>): Any?
}

interface StateHolder {
    val completionCheck: CompletionCheck
    fun post(update: Any?)
}

class FlowAction(@JvmField val kind: Int, @JvmField val event: StateEvent?)

fun interface ValueConsumer {
    fun accept(value: Any?)
}

// A channel that a collector sends into.
class SharedState(@JvmField val channel: SendChannel<Any?>)

fun SendChannel<Any?>.send(cont: Continuation<Any?>, element: Any?): Any? = callSuspending(cont) { send(element) }

object CollectionUtils {
    @JvmStatic
    fun <T> drop(items: List<T>, n: Int): List<T> = items.drop(n)
}
