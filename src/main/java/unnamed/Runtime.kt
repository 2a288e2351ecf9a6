@file:Suppress(
    "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_TYPEALIAS_EXPANDED_TYPE",
    "UNCHECKED_CAST", "EXPOSED_RECEIVER_TYPE"
)
@file:OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.internal.NULL
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.intrinsics.startUndispatchedOrReturn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The coroutine vocabulary of the state machines: thin names over Kotlin's and kotlinx's own
// pieces.

// Results: a raw value is the plain value or a Result.Failure.
fun Result.Companion.exceptionOrNull(raw: Any?): Throwable? = (raw as? Result.Failure)?.exception

// Throws the exception that a raw failure holds; any other value passes.
fun throwOnFailure(result: Any?) {
    if (result is Result.Failure) throw result.exception
}

// Stops a collect early; the catcher compares owner with itself.
class AbortCollectException(@JvmField val owner: Any?) :
    kotlinx.coroutines.CancellationException("Flow was aborted, no more elements needed")

// Calls a suspending block with an explicit continuation: the value, or the suspension marker.
fun <T> callSuspending(cont: Continuation<*>, block: suspend () -> T): Any? =
    block.startCoroutineUninterceptedOrReturn(cont as Continuation<T>)

// Calls a block that gives a Result: one that comes at once is handed on raw, one that comes after
// a suspension reaches the continuation boxed.
fun callForResult(cont: Continuation<*>, block: suspend () -> Any?): Any? {
    /**
     * result is either the block's value or the suspension marker.
     */
    val result = callSuspending(cont, block)
    /**
     * A failure's value is its Result.Failure, so a failure is handed on raw as well.
     */
    return if (result is Result<*>) (result as Result<Any?>).value else result
}

// withContext for a state-machine block: a Result that comes at once is handed on unboxed, the same
// raw form that a resumed frame reads with `(result as Result<Any?>).value`.
private fun withContextRaw(context: CoroutineContext, block: Any?, cont: Continuation<*>): Any? =
    callForResult(cont) { withContext(context, block as suspend CoroutineScope.() -> Any?) }

// Emits with an explicit continuation.
fun kotlinx.coroutines.flow.FlowCollector<Any?>.emit(value: Any?, cont: Continuation<*>): Any? =
    callSuspending(cont) { emit(value) }

// Collects with an explicit continuation.
fun kotlinx.coroutines.flow.Flow<Any?>.collect(collector: kotlinx.coroutines.flow.FlowCollector<Any?>, cont: Continuation<*>): Any? =
    callSuspending(cont) { collect(collector) }

object Coroutines {
    /**
     * This is kotlinx's internal marker for a held null, kept apart from "no value yet".
     */
    @JvmField
    val NULL_VALUE: Any = NULL

    @JvmStatic
    fun withContext(context: CoroutineContext, block: Any?, cont: Continuation<*>): Any? =
        withContextRaw(context, block, cont)

    /**
     * The block runs on the caller's thread up to its first suspension; the answer is its value or
     * the suspension marker.
     */
    @JvmStatic
    fun startUndispatched(scope: ScopeCoroutine, receiver: Any?, block: Any?): Any? =
        scope.startUndispatchedOrReturn(receiver, block as suspend Any?.() -> Any?)

    // The mask marks the arguments left at their defaults; a null context means none.
    @JvmStatic
    fun launch(scope: CoroutineScope?, context: CoroutineContext?, block: Any?, mask: Int): Job =
        scope!!.launch(context ?: EmptyCoroutineContext, block = block as suspend CoroutineScope.() -> Unit)

    @JvmStatic
    fun cancellableSuspension(delegate: Continuation<*>): CancellableSuspension =
        CancellableSuspension(1, delegate as Continuation<Any?>).also { it.prepare() }

    /**
     * Only the upstream moves to context; the collector keeps running in its own.
     */
    @JvmStatic
    fun onContext(flow: kotlinx.coroutines.flow.Flow<Any?>, context: CoroutineContext) = flow.flowOn(context)

    // Mask bit 1 leaves the capacity at its default, bit 2 the overflow policy.
    @JvmStatic
    fun withBuffer(flow: kotlinx.coroutines.flow.Flow<Any?>, capacity: Int, mask: Int) =
        flow.buffer(if (mask and 1 != 0) Channel.BUFFERED else capacity)

    /**
     * The continuation is wrapped by the context's dispatcher, so resuming it dispatches rather
     * than running in place.
     */
    @JvmStatic
    fun intercept(cont: Continuation<*>): Continuation<Any?> = (cont as Continuation<Any?>).intercepted()

    // Emits everything the channel gives; consume is always true here.
    @JvmStatic
    fun emitAll(collector: kotlinx.coroutines.flow.FlowCollector<Any?>?, channel: ReceiveChannel<Any?>, consume: Boolean, cont: Continuation<*>): Any? =
        callSuspending(cont) { collector!!.emitAll(channel) }
}

// Flows and collectors.
typealias ProducerScope<T> = kotlinx.coroutines.flow.FlowCollector<T>

/**
 * send here is emit under another name: the target is a flow collector, not a channel.
 */
suspend fun <T> ProducerScope<T>.send(value: T) = emit(value)

// A channel flow's collection: what the flow produces in the scope is emitted to the collector.
fun CollectBlock(flow: ChannelFlow<Any?>, collector: FlowCollector, completion: Continuation<Any?>?) = SuspendWorker(collector, flow, completion, 0)

// A collector whose emit hands on to collect with an explicit continuation.
interface FlowCollector : kotlinx.coroutines.flow.FlowCollector<Any?> {
    fun collect(value: Any?, continuation: Continuation<Any?>): Any?

    override suspend fun emit(value: Any?) {
        // The continuation handed to collect resumes emit later; any answer other than the
        // suspension marker ends emit at once.
        suspendCoroutineUninterceptedOrReturn<Unit> { collect(value, it as Continuation<Any?>) }
    }
}

interface SuspendInvoker : kotlinx.coroutines.flow.FlowCollector<Any?> {
    fun invoke(value: Any?, frame: Continuation<Any?>): Any?

    override suspend fun emit(value: Any?) {
        // This works the same way as FlowCollector.emit, through invoke.
        suspendCoroutineUninterceptedOrReturn<Unit> { invoke(value, it as Continuation<Any?>) }
    }
}

// A flow whose collect runs runCoroutine with an explicit continuation.
interface Flow : kotlinx.coroutines.flow.Flow<Any?> {
    fun runCoroutine(downstream: FlowCollector, completion: Continuation<Any?>): Any?

    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Any?>) {
        suspendCoroutineUninterceptedOrReturn<Unit> {
            // A plain collector is wrapped, so runCoroutine always gets a FlowCollector.
            runCoroutine(collector as? FlowCollector ?: ForwardingCollector(collector, 0), it as Continuation<Any?>)
        }
    }
}

// Hands each value on to target.
class ForwardingCollector(@JvmField val target: kotlinx.coroutines.flow.FlowCollector<Any?>, @JvmField val kind: Int) :
    FlowCollector, SuspendInvoker {
    /**
     * Both interfaces give emit a body, so Kotlin requires this override; it goes straight to
     * target.
     */
    override suspend fun emit(value: Any?) = target.emit(value)

    /**
     * This may answer the suspension marker when target's emit suspends.
     */
    override fun collect(value: Any?, continuation: Continuation<Any?>): Any? = callSuspending(continuation) { target.emit(value) }

    override fun invoke(value: Any?, frame: Continuation<Any?>): Any? = collect(value, frame)
}

interface ContinuationBase {
    fun releaseIntercepted()
}

// The collector that a safe flow's block emits into: values must come from the collecting context.
class CheckedCollector(collector: FlowCollector, context: CoroutineContext) : FlowCollector, ContinuationBase {
    /**
     * SafeCollector throws when a value is emitted from a coroutine or context other than the
     * collecting one.
     */
    private val safe = SafeCollector(collector, context)

    override suspend fun emit(value: Any?) = safe.emit(value)

    override fun collect(value: Any?, continuation: Continuation<Any?>): Any? = callSuspending(continuation) { safe.emit(value) }

    /**
     * Call this once the block ends, so the continuation that SafeCollector intercepted is
     * released.
     */
    override fun releaseIntercepted() = safe.releaseIntercepted()
}

// Sends what it collects into the producer scope.
class LambdaFlow(@JvmField val scope: kotlinx.coroutines.channels.ProducerScope<Any?>) : FlowCollector {
    /**
     * send suspends while the channel is full, which holds the upstream back to the consumer's
     * pace.
     */
    override fun collect(value: Any?, continuation: Continuation<Any?>): Any? = callSuspending(continuation) { scope.send(value) }
}

