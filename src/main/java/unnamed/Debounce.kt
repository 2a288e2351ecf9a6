/*
 * Builds a Flow debounce from kotlinx.coroutines internals; the suppressions let the file reach
 * internal members. ForwardBlock sends upstream values into a channel. ReceiveBlock and
 * EmitPendingBlock are the bodies of a select's receive and timeout clauses. The clause blocks
 * share an ObjectHolder named latest. In latest, null means nothing pending, FlowSymbols.NULL
 * marks a pending null, and FlowSymbols.DONE marks that upstream ended. debounce runs
 * DebounceCollector inside coroutineScope.
 */
@file:Suppress(
    "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "EXPOSED_TYPEALIAS_EXPANDED_TYPE",
    "EXPOSED_PROPERTY_TYPE", "UNCHECKED_CAST"
)
@file:OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.selects.PARAM_CLAUSE_0
import kotlinx.coroutines.selects.SelectImplementation
import kotlinx.coroutines.selects.SelectInstance
import kotlinx.coroutines.flow.FlowCollector as KFlowCollector
import kotlinx.coroutines.flow.internal.DONE as FLOW_DONE
import kotlinx.coroutines.flow.internal.NULL as FLOW_NULL

// The pieces of DebounceCollector: kotlinx's channel, producer and select, by the names it uses.

object ChannelFactory {
    // The mask leaves onUndeliveredElement at its default (none).
    fun create(capacity: Int, overflow: BufferOverflow, mask: Int): Channel<Any?> = Channel(capacity, overflow)
}

object ScopeContexts {
    /**
     * newCoroutineContext merges the scope's context with the given one and adds the default
     * dispatcher when neither has one.
     */
    fun combine(scope: CoroutineScope, context: CoroutineContext): CoroutineContext = scope.newCoroutineContext(context)
}

object FlowSymbols {
    /**
     * Internal sentinels, compared by identity; no upstream value can be the same object.
     */
    @JvmField
    val NULL: Any = FLOW_NULL

    @JvmField
    val DONE: Any = FLOW_DONE
}

object SelectSymbols {
    // Marks a clause whose block takes no argument.
    @JvmField
    val CLAUSE_PARAM: Any = PARAM_CLAUSE_0
}

/** The clauseObject and cancellation action of a channel's onReceiveCatching clause. */
class ReceiveClause(@JvmField val clauseObject: Any, @JvmField val onCancellation: Function3<*, *, *, *>?)

/** A select over kotlinx's SelectImplementation. */
class SelectSession(context: CoroutineContext) : SelectImplementation<Any?>(context) {
    /**
     * ClauseData.register is a member extension inside SelectImplementation, so the session must
     * be the receiver in scope.
     */
    fun register(entry: ClauseEntry, reregister: Boolean) {
        with(this as SelectImplementation<Any?>) { entry.data.register(reregister) }
    }

    // doSelect itself finishes a clause chosen while registering, so nothing is chosen here.
    fun isSelected(): Boolean = false

    /**
     * doSelect suspends until a clause wins and returns that clause's block result.
     */
    suspend fun complete(): Any? = (this as SelectImplementation<Any?>).doSelect()

    suspend fun awaitSelect(): Any? = (this as SelectImplementation<Any?>).doSelect()
}

/** One clause of a SelectSession (the functions are kotlinx's registration, result and cancellation ones). */
class ClauseEntry(
    session: SelectSession,
    clauseObject: Any,
    regFunc: Function3<*, *, *, *>,
    processResFunc: Function3<*, *, *, *>,
    param: Any?,
    block: Any,
    onCancellation: Function3<*, *, *, *>?,
) {
    /**
     * ClauseData is an inner class, so it is built through the session. The generic Function3
     * values are cast to the function types kotlinx expects.
     */
    val data = (session as SelectImplementation<Any?>).ClauseData(
        clauseObject,
        regFunc as (Any, SelectInstance<*>, Any?) -> Unit,
        processResFunc as (Any, Any?, Any?) -> Any?,
        param,
        block,
        onCancellation as ((SelectInstance<*>, Any?, Any?) -> (Throwable) -> Unit)?,
    )
}

class TimeoutClause(@JvmField val timeMillis: Long)

// Selects the clause once its time is up; at once when none is left.
object TimeoutRegister : (Any, SelectInstance<*>, Any?) -> Unit {
    override fun invoke(clause: Any, select: SelectInstance<*>, param: Any?) {
        val timeMillis = (clause as TimeoutClause).timeMillis
        // A timeout of zero or less selects during registration, so the pending value is emitted
        // without waiting.
        if (timeMillis <= 0) {
            select.selectInRegistrationPhase(Unit)
            return
        }
        val context = select.context
        // Uses the context's Delay. When the time is up, trySelect competes with the receive
        // clause and only the first to select wins.
        val handle = context.delay.invokeOnTimeout(timeMillis, Runnable { select.trySelect(clause, Unit) }, context)
        // Disposes the timer when the select completes, so a timeout that lost does not fire
        // later.
        select.disposeOnCompletion(handle)
    }
}

object IgnoreResult : (Any, Any?, Any?) -> Any? {
    /**
     * The timeout clause's block takes no argument, so there is no result to pass on.
     */
    override fun invoke(clause: Any, param: Any?, result: Any?): Any? = null
}

// The channel's own onReceiveCatching functions.
object ReceiveRegister : (Any, SelectInstance<*>, Any?) -> Unit {
    /**
     * Delegates to the channel's onReceiveCatching, so the clause sees values and closing just as
     * that clause would.
     */
    override fun invoke(channel: Any, select: SelectInstance<*>, param: Any?) =
        (channel as ReceiveChannel<*>).onReceiveCatching.regFunc(channel, select, param)
}

object ReceiveResult : (Any, Any?, Any?) -> Any? {
    override fun invoke(channel: Any, param: Any?, result: Any?): Any? =
        (channel as ReceiveChannel<*>).onReceiveCatching.processResFunc(channel, param, result)
}

/** The producer's body: sends each upstream value, a null one as FlowSymbols.NULL. */
class ForwardBlock(@JvmField val upstream: kotlinx.coroutines.flow.Flow<Any?>, completion: Continuation<Any?>?, @JvmField val kind: Int) : StateMachineLambda(2, completion), RawSuspendFunction2 {
    /**
     * 0 means collection has not started; 1 means collection suspended and was resumed.
     */
    @JvmField
    var label: Int = 0

    @JvmField
    var scope: Any? = null

    /**
     * Each call builds a fresh instance through create, so the instance that holds the factory
     * keeps no per-run state.
     */
    override fun invokeRaw(receiver: Any?, completion: Any?): Any? = (create(completion as Continuation<Any?>, receiver) as ForwardBlock).doResume(Unit)

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> = ForwardBlock(upstream, completion, kind).also { it.scope = value }

    override fun doResume(raw: Any?): Any? {
        when (label) {
            0 -> {
                throwOnFailure(raw)
                val producer = scope as kotlinx.coroutines.channels.ProducerScope<Any?>
                label = 1
                // A null is boxed because, in latest, null means nothing pending.
                val sender = KFlowCollector<Any?> { producer.send(it ?: FlowSymbols.NULL) }
                // On suspension, the marker goes up. Resumption re-enters with label 1, which only
                // checks for a failure.
                if (upstream.collect(sender, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            1 -> throwOnFailure(raw)
            else -> Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}

/** The timeout clause's block: emits the pending value and clears it. */
class EmitPendingBlock(
    @JvmField val sink: kotlinx.coroutines.flow.FlowCollector<Any?>,
    @JvmField val latest: ObjectHolder,
    completion: Continuation<Any?>?,
    @JvmField val kind: Int,
) : StateMachineLambda(1, completion), RawSuspendFunction1 {
    @JvmField
    var label: Int = 0

    /**
     * A fresh copy per run keeps label at 0 for each timeout.
     */
    override fun invokeRaw(completion: Any?): Any? = EmitPendingBlock(sink, latest, completion as Continuation<Any?>, kind).doResume(Unit)

    override fun doResume(raw: Any?): Any? {
        when (label) {
            0 -> {
                throwOnFailure(raw)
                val pending = latest.value
                label = 1
                // The NULL sentinel is turned back into null before it reaches the collector.
                if (sink.emit(if (pending === FlowSymbols.NULL) null else pending, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> throwOnFailure(raw)
            else -> Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
        }
        // Cleared after the emit, so a later timeout finds nothing pending.
        latest.value = null
        return Unit
    }
}

/**
 * The receive clause's block: a value becomes the pending one; on close a failure is rethrown,
 * otherwise the pending value is emitted and latest becomes FlowSymbols.DONE.
 */
class ReceiveBlock(
    @JvmField val latest: ObjectHolder,
    @JvmField val sink: kotlinx.coroutines.flow.FlowCollector<Any?>,
    completion: Continuation<Any?>?,
    @JvmField val kind: Int,
) : StateMachineLambda(2, completion), RawSuspendFunction2 {
    @JvmField
    var label: Int = 0

    @JvmField
    var received: Any? = null

    override fun invokeRaw(receiver: Any?, completion: Any?): Any? = (create(completion as Continuation<Any?>, receiver) as ReceiveBlock).doResume(Unit)

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> = ReceiveBlock(latest, sink, completion, kind).also { it.received = value }

    override fun doResume(raw: Any?): Any? {
        when (label) {
            0 -> {
                throwOnFailure(raw)
                val result = received as ChannelResult<Any?>
                if (result.isSuccess) {
                    // A new value replaces the pending one. For example, if a and b both arrive
                    // before the timeout, only b stays.
                    latest.value = result.getOrNull()
                    return Unit
                }
                // A channel closed with a cause rethrows it and ends the flow with that failure.
                result.exceptionOrNull()?.let { throw it }
                val pending = latest.value
                // On a normal close the last pending value is still emitted, so the final upstream
                // value is not lost.
                if (pending != null) {
                    label = 1
                    if (sink.emit(if (pending === FlowSymbols.NULL) null else pending, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
            }
            1 -> throwOnFailure(raw)
            else -> Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
        }
        // Set on every close path that gets here, even when nothing was pending.
        latest.value = FlowSymbols.DONE
        return Unit
    }
}

/** Emits a value only once the selector's timeout (ms) passes with no newer value; the last one at the end. */
fun kotlinx.coroutines.flow.Flow<Any?>.debounce(selector: (Any?) -> Any?): kotlinx.coroutines.flow.Flow<Any?> = flow {
    // coroutineScope makes the producer and timers children, so the flow waits for them and a
    // failure cancels them. For example, with a 300 ms selector, values at 0 and 100 ms give one
    // emission of the second, about 400 ms in.
    coroutineScope { DebounceCollector(selector, this@debounce)(this, this@flow) }
}
