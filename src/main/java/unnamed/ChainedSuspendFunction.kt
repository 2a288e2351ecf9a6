/*
 * Implements SuspendInvoker with a behaviour chosen by kind, casting delegate and owner to
 * whatever that branch needs. Kind 0 forwards a value to the delegate invoker and stores any
 * failure in the owner ValueRef before rethrowing it. Kind 1 tests the value with the owner
 * SuspendPredicate, forwards passing values to the delegate and throws AbortCollectException on
 * the first rejection. Kind 2 collects the delegate LambdaFlow, and for a CompletedEvent asks the
 * owner StateHolder's completion check whether to post an update. Any other kind hands the value
 * to the owner ValueConsumer and then to the delegate. Each suspending branch keeps its progress
 * in its own frame, whose label names the step to resume at.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class ChainedSuspendFunction(val kind: Int, val delegate: Any?, val owner: Any?) : SuspendInvoker {

  /**
   * Takes owner first and reorders the arguments into the primary constructor.
   */
  constructor(owner: Any, delegate: SuspendInvoker, kind: Int) : this(kind, delegate, owner)

  /**
   * Resumable body of kind 2, returning COROUTINE_SUSPENDED whenever a step suspends: label 0
   * starts the flow collection, 1 resumes after it, and 2 resumes after the completion check.
   */
  fun invokeChained(event: StateEvent?, continuation: Continuation<Any?>): Any? {
    val holder = owner as StateHolder
    // Reuse the frame when this call is being resumed
    val frame = if (continuation is EventFrame && (continuation.label and Int.MIN_VALUE) != 0) {
      // Clearing the high bit restores the plain label value that the checks below compare
      // against.
      continuation.label -= Int.MIN_VALUE
      continuation
    } else {
      EventFrame(this, continuation)
    }
    var result = frame.result
    val label = frame.label
    val suspended = COROUTINE_SUSPENDED
    var current: StateEvent? = event
    if (label == 2) {
      throwOnFailure(result)
    } else {
      if (label == 0) {
        throwOnFailure(result)
        val flow = delegate as LambdaFlow
        val action = FlowAction(5, current)
        // The event is saved in the frame because the local is lost if collect suspends; label 1
        // reads it back.
        frame.event = current
        frame.label = 1
        if (flow.collect(action, frame) == suspended) return suspended
      } else if (label == 1) {
        current = frame.event
        throwOnFailure(result)
      } else {
        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
        return null
      }
      // Any event other than a CompletedEvent ends the call here with Unit.
      if (current !is CompletedEvent) return Unit
      val completionCheck = holder.completionCheck
      // The event is not needed past this point, so the frame drops it before the completion check
      // may suspend.
      frame.event = null
      frame.label = 2
      result = completionCheck.check(frame)
      if (result == suspended) return suspended
    }
    // result is the check's Boolean, either returned directly or delivered on resume at label 2;
    // true posts a StateUpdate to the holder.
    if (result as Boolean) {
      holder.post(StateUpdate(2, null, 2))
    }
    return Unit
  }

  override fun invoke(value: Any?, continuation: Continuation<Any?>): Any? {
    val suspended = COROUTINE_SUSPENDED
    when (kind) {
      0 -> {
        val frame = if (continuation is CatchingFrame && (continuation.label and Int.MIN_VALUE) != 0) {
          continuation.label -= Int.MIN_VALUE
          continuation
        } else {
          CatchingFrame(this, continuation)
        }
        val result = frame.result
        var receiver = this
        if (frame.label != 0) {
          if (frame.label != 1) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          receiver = frame.receiver
          try {
            throwOnFailure(result)
          } catch (error: Throwable) {
            // Remember the failure before passing it on
            (receiver.owner as ValueRef).value = error
            throw error
          }
        } else {
          throwOnFailure(result)
          try {
            val collector = delegate as SuspendInvoker
            // The receiver is stored so that, on resume, a failure is written to the same owner's
            // ValueRef.
            frame.receiver = this
            frame.label = 1
            if (collector.invoke(value, frame) == suspended) return suspended
          } catch (error: Throwable) {
            (receiver.owner as ValueRef).value = error
            throw error
          }
        }
        return Unit
      }
      1 -> {
        val frame = if (continuation is FilteringFrame && (continuation.label and Int.MIN_VALUE) != 0) {
          continuation.label -= Int.MIN_VALUE
          continuation
        } else {
          FilteringFrame(this, continuation)
        }
        var result = frame.result
        val label = frame.label
        var receiver = this
        var current = value
        // passed turns false only when the predicate returns false, and the abort is thrown after
        // both branches.
        var passed = true
        if (label == 2) {
          receiver = frame.receiver
          throwOnFailure(result)
        } else {
          if (label == 0) {
            throwOnFailure(result)
            val predicate = owner as SuspendPredicate
            frame.receiver = this
            // The value is kept in the frame so that label 1 can still forward it after the
            // predicate resumes.
            frame.value = current
            frame.label = 1
            result = predicate.test(current, frame)
            if (result == suspended) return suspended
          } else if (label == 1) {
            current = frame.value
            receiver = frame.receiver
            throwOnFailure(result)
          } else {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          if (!(result as Boolean)) {
            passed = false
          } else {
            val next = receiver.delegate as SuspendInvoker
            frame.receiver = receiver
            // The value is cleared before forwarding because no later step reads it.
            frame.value = null
            frame.label = 2
            if (next.invoke(current, frame) == suspended) return suspended
          }
        }
        // Stop collecting once the predicate rejects a value
        if (!passed) throw AbortCollectException(receiver)
        return Unit
      }
      2 -> return invokeChained(value as StateEvent?, continuation)
      else -> {
        (owner as ValueConsumer).accept(value)
        val emitted = (delegate as SuspendInvoker).invoke(value, continuation)
        return if (emitted == suspended) emitted else Unit
      }
    }
  }
}
