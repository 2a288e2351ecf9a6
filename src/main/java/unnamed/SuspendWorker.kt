/*
 * Implements one coroutine state machine that serves as the body of twelve different suspend
 * lambdas, chosen by kind. A worker is built holding up to two captured values in first and
 * second. invokeRaw calls create to copy those values into a fresh worker whose result holds the
 * receiver, and then starts that worker with doResume(Unit). doResume dispatches first on kind and
 * then on state, which stores the label to resume at. Values that must survive a suspension are
 * parked in result and first. Kinds 4, 5, 9 and 10 run a task through withContext and return its
 * outcome as a Result. The other kinds drive flows, send a store update, launch intents or run a
 * lifecycle-bound block.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.net.Uri
import androidx.lifecycle.Lifecycle
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.ThrowingCollector
import kotlinx.coroutines.flow.internal.ChannelFlow

// Coroutine body shared by several suspend lambdas; [kind] selects which one runs.
class SuspendWorker
          : StateMachineLambda, RawSuspendFunction2 {
    // Label where doResume continues: 0 on first entry, and set before each call that may suspend.
    var state : Int = 0
    // Holds the receiver that create passed in, read by state 0. After that it keeps what a branch
    // needs once it resumes, such as the collector or the scope, and is set to null where later
    // labels no longer read it.
    var result : Any? = null
    // Selects the body that doResume runs and the copy that create builds. create keeps the same
    // value for kinds 0 to 10 and turns any other value into 11.
    val kind : Int
    // First captured value, also reused as scratch space across suspensions: kind 1 keeps the
    // emitted Data here and kind 7 keeps the channel iterator.
    var first : Any? = null
    // Second captured value, never reassigned after construction.
    val second : Any?

    constructor(flow: Function3<CoroutineScope, FlowCollector<Any?>, Continuation<Any?>, Any?>?, collector: FlowCollector<Any?>?, completion: Continuation<Any?>?) : super(2,completion) {
      // Kind 3 stores the collector in first and the flow block in second, which is the reverse of
      // the argument order; create in turn reads them back swapped.
      this.first = collector
      kind = 3
      second = flow
    }

    // Single-value form, used by kinds 1 and 7; first stays null until doResume uses it as
    // scratch.
    constructor(
      value: Any?, completion: Continuation<Any?>?, kind: Int
                              ) : super(2,completion){
      this.kind = kind
      second = value
    }

    // Two-value form, used by every kind that create rebuilds with two captured values.
    constructor(
      firstValue : Any?, secondValue : Any? , completion: Continuation<Any?>?, kind: Int
                              ) : super(2,completion){
      this.kind = kind
      first = firstValue
      second = secondValue

    }

  // Kind 1 receives a FlowCollector, kinds 0 and 2 to 10 receive a CoroutineScope, and kind 11 receives a ChannelScope;
  // the receiver becomes result in the fresh worker that create returns.
  override fun invokeRaw(receiver: Any?, completion: Any?): Any? {
        // The when only picks the receiver cast. Each branch creates a fresh worker and returns
        // what its doResume(Unit) gives back, which is either the body's result or the suspend
        // marker.
        when (kind) {
            1 -> {
                val collector = receiver as FlowCollector<Any?>?
                return (create(completion as Continuation<Any?>, collector) as SuspendWorker).doResume(Unit)
            }
            in 0..10 -> {
                val coroutineScope = receiver as CoroutineScope?
                return (create(completion as Continuation<Any?>, coroutineScope) as SuspendWorker).doResume(Unit)
            }
            else -> {
                val channelScope = receiver as ChannelScope?
                return (create(completion as Continuation<Any?>, channelScope) as SuspendWorker).doResume(Unit)
            }
        }
    }

    override fun create(completion: Continuation<Any?>, value: Any?) : Continuation<Any?> {
        val worker = when (kind) {
            // Kinds 0 to 11 each rebuild a fresh worker from the same two fields, so a single
            // instance can be invoked many times; result then carries the receiver passed to create.
            0 -> SuspendWorker(this.first as FlowCollector<Any?>?, this.second as ChannelFlow<Any?>?, completion, 0)
            // Kind 1 keeps its store in second, which is where doResume reads it.
            1 -> SuspendWorker(this.second as SingleProcessDataStore?, completion, 1)
            // Kind 2 keeps the store in first and the transform in second, the layout that
            // doResume's kind 2 branch reads.
            2 -> SuspendWorker(this.first as SingleProcessDataStore?, this.second as RawSuspendFunction2?, completion, 2)
            // Kind 3 goes through its dedicated constructor, which puts first and second back
            // where they were.
            3 -> SuspendWorker(this.second as Function3<CoroutineScope, FlowCollector<Any?>, Continuation<Any?>, Any?>?, this.first as FlowCollector<Any?>?, completion)
            4 -> SuspendWorker(this.first as BatchHandler?, this.second as List<*>?, completion, 4)
            5 -> SuspendWorker(this.first as Uri?, this.second as UriHandler?, completion, 5)
            // Kind 6 is also built directly by kind 7 for each launched intent, with the intent's
            // block in first and the container in second.
            6 -> SuspendWorker(this.first as RawSuspendFunction2?, this.second as Container?, completion, 6)
            7 -> SuspendWorker(this.second as Container?, completion, 7)
            8 -> SuspendWorker(this.first as Lifecycle?, this.second as RawSuspendFunction2?, completion, 8)
            9 -> SuspendWorker(this.first as List<*>?, this.second as ListConsumer?, completion, 9)
            10 -> SuspendWorker(this.first as ErrorFactory?, this.second as String?, completion, 10)
            else -> SuspendWorker(this.first as FactoryHolder?, this.second as String?, completion, 11)
        }
        // Every branch of doResume reads its receiver from result in state 0, so it has to be stored
        // here before doResume runs.
        worker.result = value
        return worker
    }

    override fun doResume(raw: Any?): Any? {
        // Any step that returns this marker leaves state set to the label where doResume resumes when the
        // continuation is called again.
        val suspended: Any? = COROUTINE_SUSPENDED
        when (kind) {
            0 -> {
                when (state) {
                    0 -> {
                        // Kind 0: turns the channel flow into a channel produced in the receiver
                        // scope and forwards every element to the collector; label 1 only checks
                        // that the forward did not fail.
                        throwOnFailure(raw)
                        val coroutineScope = result as CoroutineScope?
                        val collector = first as FlowCollector<Any?>?
                        val channel = (second as ChannelFlow<Any?>).produceImpl(coroutineScope!!)
                        state = 1
                        if (Coroutines.emitAll(collector, channel, true, this) == suspended) return suspended
                        return Unit
                    }
                    1 -> {
                        throwOnFailure(raw)
                        return Unit
                    }
                    else -> {
                        // States other than those handled mean resume was called without invoke;
                        // this goes through Errors.illegalState and then returns null.
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
            }
            1 -> {
                // Kind 1: reads the store's current state on the store scope's context, emits its
                // value, and then collects a flow of later updates into the same collector.
                val store = second as SingleProcessDataStore
                val collector: FlowCollector<Any?>
                var current: State?
                when (state) {
                    // Labels 0 and 1 share the code after the read: label 0 starts the read, and
                    // label 1 takes the read's State from raw after it suspended.
                    0, 1 -> {
                        var outcome: Any? = raw
                        if (state != 0) {
                            collector = result as FlowCollector<Any?>
                            throwOnFailure(outcome)
                        } else {
                            throwOnFailure(outcome)
                            collector = result as FlowCollector<Any?>
                            result = collector
                            state = 1
                            // If withContext suspends here, the State it produces arrives later as
                            // raw at label 1.
                            outcome = Coroutines.withContext(store.scope.coroutineContext, ReadOrIncrementBlock(store, null, 2), this)
                            if (outcome == suspended) return suspended
                        }
                        // Only a Data lets collection go on; ReadException rethrows its cause, Final ends
                        // quietly, and UnInitialized or DataVersion reach the bug report.
                        current = outcome as State?
                        if (current !is Data) {
                            if (current !is UnInitialized) {
                                if (current is ReadException) throw current.readException
                                if (current is Final) return Unit
                                if (current !is DataVersion) throw KotlinNothingValueException()
                                Errors.illegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                                return null
                            }
                            Errors.illegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                            return null
                        }
                        val data: Data = current
                        val value = data.value
                        result = collector
                        // The Data is stored in first so that label 2 can rebuild current after the
                        // collector resumes from emitting the first value.
                        first = data
                        state = 2
                        if (collector.emit(value, this) == suspended) return suspended
                    }
                    2 -> {
                        current = first as Data?
                        collector = result as FlowCollector<Any?>
                        throwOnFailure(raw)
                    }
                    3 -> {
                        throwOnFailure(raw)
                        return Unit
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Label 2 and the non-suspending path after the first emit both arrive here with
                // current and collector set. The update flow is built from the in-memory cache
                // flow through three OperatorFlow stages, then StoreDataFlow, then
                // OnCompletionFlow with DecrementCollectorBlock, and current is handed to the
                // third stage.
                val dataState = store.inMemoryCache.flow
                val readBlock = ReadOrIncrementBlock(store, null, 0)
                val combined = OperatorFlow(readBlock, dataState, 17, false)
                val filterBlock = NotFinalPredicate(2, null)
                val filtered = OperatorFlow(combined, filterBlock, 20, false)
                val mapBlock = StaleDataPredicateOrTask(current, null, 0)
                val mapped = OperatorFlow(filtered, mapBlock, 19, false)
                val wrapped = StoreDataFlow(24, mapped)
                val tailBlock = DecrementCollectorBlock(store, null)
                val flow = OnCompletionFlow(wrapped, tailBlock)
                // Both fields are cleared before the final collect, because label 3 only checks
                // raw.
                result = null
                first = null
                state = 3
                // A ThrowingCollector carries a failure in e, and that failure is thrown before
                // anything is collected.
                if (collector is ThrowingCollector) {
                    throw collector.e
                }
                // collect returns the marker when it suspends; any other return means collection
                // has already ended, so the body returns Unit.
                val emitted = flow.collect(collector, this)
                if (emitted != suspended) {
                    return Unit
                }
                return suspended
            }
            2 -> {
                // Kind 2: sends an UpdateMessage to the store's actor and waits on its
                // acknowledgement.
                val store = first as SingleProcessDataStore
                when (state) {
                    0 -> {
                        throwOnFailure(raw)
                        val coroutineScope = result as CoroutineScope
                        val ack = UpdateAck(true)
                        ack.initParentJob(null)
                        var current: State = store.inMemoryCache.latestState()
                        // A Data current state is reduced to a DataVersion that holds only its version
                        // before it goes into the message.
                        if (current is Data) {
                            current = DataVersion(current.version)
                        }
                        val transform = second as RawSuspendFunction2?
                        val context = coroutineScope.coroutineContext
                        // The message carries the transform, the ack to be completed, the last
                        // seen state and the caller's context.
                        val message = UpdateMessage(transform, ack, current, context)
                        val actor = store.actor
                        val sent = actor.messageQueue.trySend(message)
                        // A ClosedResult result means the channel is closed; its cause is thrown, or a ClosedSendChannelException
                        // when the channel closed normally.
                        if (sent is ClosedResult) {
                            val cause = sent.cause
                            throw cause ?: ClosedSendChannelException("Channel was closed normally")
                        }
                        // A result that is neither closed nor failed counts as sent; a
                        // FailedResult skips this block and reaches the check failure below.
                        if (sent !is FailedResult) {
                            // Only a send that finds the counter at 0 launches a MessageConsumer
                            // on the actor scope. For example, with the counter at 0 the send
                            // launches one and leaves it at 1, and a second send while it is still
                            // 1 launches nothing.
                            if ((actor.remainingMessages.value as AtomicInteger).getAndIncrement() == 0) {
                                Coroutines.launch(actor.scope, null, MessageConsumer(actor, null, 10), 3)
                            }
                            state = 1
                            // The result of ack.awaitAck is returned directly, which is either the
                            // suspend marker or the acknowledged value.
                            return ack.awaitAck(this)
                        }
                        Errors.illegalState("Check failed.")
                        return null
                    }
                    1 -> {
                        throwOnFailure(raw)
                        // Label 1 returns the acknowledged value that arrived as raw.
                        return raw
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
            }
            3 -> {
                // Kind 3: calls the stored three-argument block with the receiver scope, the
                // collector and this worker as continuation.
                when (state) {
                    0 -> {
                        throwOnFailure(raw)
                        val coroutineScope = result as CoroutineScope?
                        val flow = second as Function3<CoroutineScope, FlowCollector<Any?>, Continuation<Any?>, Any?>
                        val collector = first as FlowCollector<Any?>?
                        state = 1
                        if (flow.invoke(coroutineScope!!, collector!!, this) == suspended) return suspended
                        return Unit
                    }
                    1 -> {
                        throwOnFailure(raw)
                        return Unit
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
            }
            4 -> {
                // Kind 4: runs a BackgroundTask over the handler and items on the receiver scope's
                // context and returns the task's outcome as a Result.
                val coroutineScope = result as CoroutineScope?
                val outcome: Any?
                when (state) {
                    0 -> {
                        throwOnFailure(raw)
                        val context = coroutineScope!!.coroutineContext
                        val handler = first as BatchHandler?
                        val items = second as List<*>?
                        val task = BackgroundTask(handler, items, null, 3)
                        // Result is cleared before the hand-off; label 1 gets the outcome from raw,
                        // so it no longer needs the scope.
                        result = null
                        state = 1
                        outcome = Coroutines.withContext(context, task, this)
                        if (outcome == suspended) return suspended
                    }
                    1 -> {
                        throwOnFailure(raw)
                        // At label 1 the task's outcome arrives as raw and is unwrapped here.
                        outcome = (raw as Result<Any?>).value
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // A failed outcome is wrapped again as a failed Result, and it is
                // returned as a value, never thrown.
                val failure = Result.exceptionOrNull(outcome)
                if (failure != null) {
                    return Result.failure<Any?>(failure)
                }
                // Any other outcome, null included, is wrapped as a success.
                return Result.success(outcome)
            }
            5 -> {
                // Kind 5: same shape as kind 4, except that the task is a UriTask built from the
                // uri and handler.
                val coroutineScope = result as CoroutineScope?
                val outcome: Any?
                when (state) {
                    0 -> {
                        throwOnFailure(raw)
                        val context = coroutineScope!!.coroutineContext
                        val uri = first as Uri?
                        val handler = second as UriHandler?
                        val task = UriTask(uri, handler, null)
                        // The scope is dropped before withContext, because label 1 reads only raw.
                        result = null
                        state = 1
                        outcome = Coroutines.withContext(context, task, this)
                        if (outcome == suspended) return suspended
                    }
                    1 -> {
                        throwOnFailure(raw)
                        outcome = (raw as Result<Any?>).value
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                val failure = Result.exceptionOrNull(outcome)
                if (failure != null) {
                    return Result.failure<Any?>(failure)
                }
                return Result.success(outcome)
            }
            6 -> {
                // Kind 6: runs the stored block with container.channelScope as receiver and
                // rethrows any failure it raises.
                val container = second as Container
                val outcome: Any?
                when (state) {
                    0 -> {
                        throwOnFailure(raw)
                        val coroutineScope = result as CoroutineScope?
                        val block = first as RawSuspendFunction2
                        // Failures thrown while the block starts or resumes become raw failures and are
                        // thrown again below, so both labels fail in the same way.
                        outcome = try {
                            val receiver = container.channelScope
                            // The scope stays in result while the block may suspend.
                            result = coroutineScope
                            state = 1
                            if (block.invokeRaw(receiver, this) == suspended) return suspended
                            Unit
                        } catch (failure: Throwable) {
                            Result.Failure(failure)
                        }
                    }
                    1 -> {
                        outcome = try {
                            throwOnFailure(raw)
                            Unit
                        } catch (failure: Throwable) {
                            Result.Failure(failure)
                        }
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Unlike kinds 4, 5, 9 and 10, this kind throws a failure instead of returning it.
                val failure = Result.exceptionOrNull(outcome)
                if (failure != null) {
                    throw failure
                }
                return Unit
            }
            7 -> {
                // Kind 7: reads container.intents one element at a time and launches each intent
                // as its own child coroutine in the receiver scope.
                val container = second as Container
                val iterator: IntentChannelIterator
                val coroutineScope: CoroutineScope?
                var next: Any?
                when (state) {
                    0 -> {
                        throwOnFailure(raw)
                        coroutineScope = result as CoroutineScope?
                        val channel = container.intents
                        iterator = IntentChannelIterator(channel)
                        result = coroutineScope
                        // The iterator and scope are parked in first and result so that label 1
                        // can restore them after hasNext suspends.
                        first = iterator
                        state = 1
                        // The iterator's hasNext reports with a Boolean whether one more element exists,
                        // and it may suspend before it answers.
                        next = iterator.hasNext(this)
                        if (next == suspended) return suspended
                    }
                    1 -> {
                        iterator = first as IntentChannelIterator
                        coroutineScope = result as CoroutineScope?
                        throwOnFailure(raw)
                        // At label 1, raw is the Boolean that the suspended hasNext produced.
                        next = raw
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // Launches one coroutine per received intent until the channel is exhausted
                do {
                    // A false from hasNext means no element is left, so the body ends with Unit.
                    if (!(next as Boolean)) {
                        return Unit
                    }
                    val intent = iterator.next() as QueuedIntent
                    val context = intent.job as CoroutineContext?
                    val block = intent.block as RawSuspendFunction2?
                    val counter = container.intentCounter
                    // getAndAdd returns the value before adding, so a counter at 5 names this
                    // intent with suffix 5 and leaves 6 for the next one.
                    val name = "orbit-intent-" + counter.getAndAdd(1)
                    // The launched child runs kind 6 with the intent block over container.channelScope; its
                    // completion handler gets JobCompleter(9, context).
                    Coroutines.launch(coroutineScope, CoroutineContexts.plusNullable(CoroutineName(name), context).plus(container.settings.exceptionHandler), SuspendWorker(block, container, null, 6), 2).invokeOnCompletion(JobCompleter(9, context))
                    // The fields are saved again before every hasNext, because a suspension can
                    // happen on any pass through the loop.
                    result = coroutineScope
                    first = iterator
                    state = 1
                    next = iterator.hasNext(this)
                } while (next != suspended)
                return suspended
            }
            8 -> {
                // Kind 8: hands the lifecycle, the receiver scope and the block to a
                // WhileStartedTask and waits for it to finish; label 1 only checks raw.
                when (state) {
                    0 -> {
                        throwOnFailure(raw)
                        val coroutineScope = result as CoroutineScope?
                        // The block runs under the dispatcher from Dispatchers.Main.immediate, not under the caller's
                        // context.
                        val dispatcher = Dispatchers.Main.immediate
                        val lifecycle = first as Lifecycle?
                        val block = second as RawSuspendFunction2?
                        val task = WhileStartedTask(lifecycle, coroutineScope, block, null)
                        state = 1
                        if (Coroutines.withContext(dispatcher, task, this) == suspended) return suspended
                        return Unit
                    }
                    1 -> {
                        throwOnFailure(raw)
                        return Unit
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
            }
            9 -> {
                // Kind 9: same shape as kind 4, with the items and consumer passed to
                // BackgroundTask kind 4.
                val coroutineScope = result as CoroutineScope?
                val outcome: Any?
                when (state) {
                    0 -> {
                        throwOnFailure(raw)
                        val context = coroutineScope!!.coroutineContext
                        val items = first as List<*>?
                        val consumer = second as ListConsumer?
                        val task = BackgroundTask(items, consumer, null, 4)
                        result = null
                        state = 1
                        outcome = Coroutines.withContext(context, task, this)
                        if (outcome == suspended) return suspended
                    }
                    1 -> {
                        throwOnFailure(raw)
                        outcome = (raw as Result<Any?>).value
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                val failure = Result.exceptionOrNull(outcome)
                if (failure != null) {
                    return Result.failure<Any?>(failure)
                }
                return Result.success(outcome)
            }
            10 -> {
                // Kind 10: same shape again, with the factory and key passed to BackgroundTask
                // kind 5, and the outcome returned as a Result.
                val coroutineScope = result as CoroutineScope?
                val outcome: Any?
                when (state) {
                    0 -> {
                        throwOnFailure(raw)
                        val context = coroutineScope!!.coroutineContext
                        val factory = first as ErrorFactory?
                        val key = second as String?
                        val task = BackgroundTask(factory, key, null, 5)
                        result = null
                        state = 1
                        outcome = Coroutines.withContext(context, task, this)
                        if (outcome == suspended) return suspended
                    }
                    1 -> {
                        throwOnFailure(raw)
                        outcome = (raw as Result<Any?>).value
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                val failure = Result.exceptionOrNull(outcome)
                if (failure != null) {
                    return Result.failure<Any?>(failure)
                }
                return Result.success(outcome)
            }
            else -> {
                // Kind 11: fetches key through the holder's factory and emits into the receiver
                // scope. A failed fetch emits FailedState and ends at label 4; a success emits a
                // TextEffect for the key, then DoneState, and ends at label 3.
                val key = second as String?
                val syntax = result as ChannelScope?
                if (state != 2) {
                    val outcome: Any?
                    when (state) {
                        0 -> {
                            throwOnFailure(raw)
                            val factory = (first as FactoryHolder).factory
                            // result keeps the scope so that labels 1 and 2 can read it again
                            // after a suspension.
                            result = syntax
                            state = 1
                            outcome = factory.fetch(key, this)
                            if (outcome == suspended) return suspended
                        }
                        1 -> {
                            throwOnFailure(raw)
                            outcome = (raw as Result<Any?>).value
                        }
                        // Labels 3 and 4 follow the last emit on each path, so only a failure
                        // check remains.
                        3, 4 -> {
                            throwOnFailure(raw)
                            return Unit
                        }
                        else -> {
                            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                    }
                    if (outcome is Result.Failure) {
                        result = null
                        state = 4
                        if (syntax!!.emit(FailedState, this) == suspended) return suspended
                        return Unit
                    }
                    // The effect is built from key alone; the fetched value is not used.
                    val effect = TextEffect(key, 0)
                    result = syntax
                    state = 2
                    if (syntax!!.emit(effect, this) == suspended) return suspended
                } else {
                    throwOnFailure(raw)
                }
                // result is cleared because label 3 only checks raw.
                result = null
                state = 3
                if (syntax!!.emit(DoneState, this) != suspended) {
                    return Unit
                }
                return suspended
            }
        }

    }
}
