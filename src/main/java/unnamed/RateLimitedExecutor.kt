/*
 * Limits how many ExecutorTask runs happen at once. execute is a hand-written suspend function
 * whose ExecuteContinuation frame keeps the label, owner and semaphore between steps. Label 0
 * takes a permit and suspends in the semaphore's queue when none is free. Label 1 resumes after
 * that wait, and label 2 resumes after the task has run on DecodeContext.io. The task's result is
 * cast to TaskResult and returned after the permit is given back.
 */
package unnamed

import android.graphics.BitmapFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Runs an ExecutorTask on dispatcher DecodeContext.io while holding one permit of the semaphore; the permit is
 * released on every exit, normal or thrown.
 */
class RateLimitedExecutor(
    @JvmField val accessor: Accessor,
    @JvmField val options: BitmapFactory.Options,
    @JvmField val semaphore: PermitSemaphore,
    @JvmField val dispatcher: CoroutineDispatcher
) {

    fun execute(continuation: Continuation<Any?>?): Any? {
        var owner = this
        val frame: ExecuteContinuation
        // reuse the frame when it is resumed; the high bit marks a re-entry
        if (continuation is ExecuteContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            frame = continuation
            // Clearing the marker bit restores the real label; for example, MIN_VALUE + 2 becomes
            // 2.
            frame.label = frame.label - Int.MIN_VALUE
        } else {
            frame = ExecuteContinuation(this, continuation)
        }
        var result = frame.result
        val state = frame.label
        val suspended = COROUTINE_SUSPENDED
        val held: PermitSemaphore
        // Label 2 means the task has finished. The permit is held in frame.saved, so a failed
        // outcome releases it before rethrowing.
        if (state == 2) {
            held = frame.saved as PermitSemaphore
            try {
                throwOnFailure(result)
            } catch (error: Throwable) {
                held.release()
                throw error
            }
        } else {
            val permit: PermitSemaphore
            if (state != 0) {
                if (state != 1) {
                    Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                permit = frame.heldSemaphore as PermitSemaphore
                owner = frame.saved as RateLimitedExecutor
                throwOnFailure(result)
            } else {
                throwOnFailure(result)
                frame.saved = this
                permit = this.semaphore
                frame.heldSemaphore = permit
                frame.label = 1
                // take a permit, suspending until one is free
                val permits = permit.permits
                var available: Int
                // getAndDecrement returns the count from before the decrement, and a value above
                // permits makes the loop decrement again. Example: with permits 2 and a count of
                // 2, the call returns 2, the count drops to 1 and a permit is taken at once.
                do {
                    available = SemaphoreUpdaters.available.getAndDecrement(permit)
                } while (available > permits)
                var acquired: Any? = Unit
                // A previous count of 0 or less means no permit was free, so the frame is parked
                // as a cancellable waiter.
                if (available <= 0) {
                    val waiter = Coroutines.cancellableSuspension(Coroutines.intercept(frame))
                    try {
                        if (!permit.enqueue(waiter)) {
                            // When enqueueing fails, the count is decremented again. A positive
                            // value within range means a permit has freed up, and the waiter is
                            // resumed at once; zero or less means another attempt to enqueue.
                            while (true) {
                                val remaining = SemaphoreUpdaters.available.getAndDecrement(permit)
                                if (remaining <= permits) {
                                    if (remaining > 0) {
                                        waiter.resume(acquired, permit.releaseOnCancel)
                                        break
                                    }
                                    if (permit.enqueue(waiter)) {
                                        break
                                    }
                                }
                            }
                        }
                    } catch (error: Throwable) {
                        waiter.releaseClaim()
                        throw error
                    }
                    // Anything but the suspension marker means the waiter was already resumed, so
                    // execution continues straight to the task.
                    var waited = waiter.awaitResult()
                    if (waited !== suspended) {
                        waited = acquired
                    }
                    if (waited === suspended) {
                        acquired = waited
                    }
                }
                if (acquired === suspended) {
                    return suspended
                }
            }
            try {
                val task = ExecutorTask(0, owner)
                // The permit moves to saved and heldSemaphore is cleared, so label 2 finds it in
                // one place when the task resumes.
                frame.saved = permit
                frame.heldSemaphore = null
                frame.label = 2
                result = Coroutines.withContext(DecodeContext.io, StaleDataPredicateOrTask(task, null, 3), frame)
            } catch (error: Throwable) {
                // If starting the task throws, the permit is returned before the error propagates.
                permit.release()
                throw error
            }
            if (result === suspended) {
                return suspended
            }
            held = permit
        }
        val value: TaskResult
        try {
            // A result that is not a TaskResult still releases the permit before the cast error
            // propagates.
            value = result as TaskResult
        } catch (error: Throwable) {
            held.release()
            throw error
        }
        held.release()
        return value
    }
}
