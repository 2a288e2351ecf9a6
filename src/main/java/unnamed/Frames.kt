@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation frames of the hand-written state machines: a resume stores the raw result, marks
// the label as resumed and calls the owner again with the frame.

class ListCollectState(@JvmField val owner: ListCollector, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField var result: Any? = null
    @JvmField var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return owner.collect(null, this)
    }
}

class ForwardingFrame(@JvmField val owner: FlowEmitter, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField var result: Any? = null
    @JvmField var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return owner.invoke(null, this)
    }
}

class CatchingFrame(@JvmField val owner: ChainedSuspendFunction, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField var result: Any? = null
    @JvmField var label = 0
    lateinit var receiver: ChainedSuspendFunction

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return owner.invoke(null, this)
    }
}

class FilteringFrame(@JvmField val owner: ChainedSuspendFunction, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField var result: Any? = null
    @JvmField var label = 0
    @JvmField var value: Any? = null
    lateinit var receiver: ChainedSuspendFunction

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return owner.invoke(null, this)
    }
}

class EventFrame(@JvmField val owner: ChainedSuspendFunction, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField var result: Any? = null
    @JvmField var label = 0
    @JvmField var event: StateEvent? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return owner.invokeChained(null, this)
    }
}

class ExecuteContinuation(@JvmField val owner: RateLimitedExecutor, completion: Continuation?) : ContinuationImpl(completion) {
    @JvmField var result: Any? = null
    @JvmField var label = 0
    @JvmField var saved: Any? = null
    @JvmField var heldSemaphore: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return owner.execute(this)
    }
}

class CollectContinuation(@JvmField val owner: Runner, completion: Continuation) : ContinuationImpl(completion) {
    @JvmField var result: Any? = null
    @JvmField var label = 0
    lateinit var collectorRef: ContinuationBase
    @JvmField val savedContext: CoroutineContext? = completion.context

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        label = label or Int.MIN_VALUE
        return owner.runCoroutine(collectorRef as FlowCollector, this)
    }
}
