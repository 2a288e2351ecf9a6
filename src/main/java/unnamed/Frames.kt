/*
 * Continuation frames for hand-written suspend state machines: each subclass keeps the locals its
 * owner needs across a suspension, and a resume calls the owner back with the frame itself.
 * Visibility checks are suppressed because ContinuationImpl and Result.value are internal to the
 * Kotlin runtime.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

// A frame of a hand-written state machine: a resume stores the raw result, marks the label as
// resumed and calls the owner again with the frame.
abstract class ResumeFrame(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    @JvmField var result: Any? = null
    @JvmField var label = 0

    abstract fun resumeOwner(): Any?

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // For a failed Result this is the runtime's failure wrapper, not a thrown exception, so
        // the owner finds the failure in this field.
        this.result = result.value
        // Setting the sign bit marks a resumed frame: label 1 becomes 0x80000001, so the label
        // reads negative until the bit is cleared.
        label = label or Int.MIN_VALUE
        return resumeOwner()
    }
}

class ListCollectState(@JvmField val owner: ListCollector, completion: Continuation<Any?>?) : ResumeFrame(completion) {
    override fun resumeOwner() = owner.collect(null, this)
}

class ForwardingFrame(@JvmField val owner: FlowEmitter, completion: Continuation<Any?>?) : ResumeFrame(completion) {
    override fun resumeOwner() = owner.invoke(null, this)
}

class CatchingFrame(@JvmField val owner: ChainedSuspendFunction, completion: Continuation<Any?>?) : ResumeFrame(completion) {
    /**
     * lateinit: the owner must set it before the frame can first suspend, or a read after resuming
     * throws UninitializedPropertyAccessException.
     */
    lateinit var receiver: ChainedSuspendFunction

    override fun resumeOwner() = owner.invoke(null, this)
}

class FilteringFrame(@JvmField val owner: ChainedSuspendFunction, completion: Continuation<Any?>?) : ResumeFrame(completion) {
    @JvmField var value: Any? = null
    lateinit var receiver: ChainedSuspendFunction

    override fun resumeOwner() = owner.invoke(null, this)
}

class EventFrame(@JvmField val owner: ChainedSuspendFunction, completion: Continuation<Any?>?) : ResumeFrame(completion) {
    @JvmField var event: StateEvent? = null

    /**
     * Unlike the other frames on this owner, this one resumes through invokeChained.
     */
    override fun resumeOwner() = owner.invokeChained(null, this)
}

class ExecuteContinuation(@JvmField val owner: RateLimitedExecutor, completion: Continuation<Any?>?) : ResumeFrame(completion) {
    @JvmField var saved: Any? = null
    @JvmField var heldSemaphore: Any? = null

    /**
     * Only the frame is passed back; the semaphore and saved value survive the suspension in the
     * fields above.
     */
    override fun resumeOwner() = owner.execute(this)
}

class CollectContinuation(@JvmField val owner: Runner, completion: Continuation<Any?>) : ResumeFrame(completion) {
    lateinit var collectorRef: ContinuationBase
    @JvmField val savedContext: CoroutineContext? = completion.context

    /**
     * collectorRef must be set before the first suspension; the cast fails unless it holds a
     * FlowCollector.
     */
    override fun resumeOwner() = owner.runCoroutine(collectorRef as FlowCollector, this)
}
