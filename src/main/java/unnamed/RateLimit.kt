@file:OptIn(InternalCoroutinesApi::class)

package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi

// Where an image to decode comes from.
fun interface Accessor {
    fun open(): InputStream
}

data class TaskResult(val bitmap: Bitmap, val isSampled: Boolean)

// The decode that RateLimitedExecutor runs while it holds a permit.
class ExecutorTask(private val kind: Int, private val owner: RateLimitedExecutor) {
    fun run(): TaskResult {
        val options = owner.options
        // The stream is closed whether or not decoding succeeds; the null that decodeStream gives
        // for undecodable data becomes an exception.
        val bitmap = owner.accessor.open().use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalStateException("BitmapFactory returned a null bitmap")
        // True only when the options asked for a downscale: inSampleSize 2, for example, decodes
        // half the width and half the height.
        return TaskResult(bitmap, options.inSampleSize > 1)
    }
}

object DecodeContext {
    // Decodes run off the main thread.
    @JvmField
    val io: CoroutineContext = Dispatchers.IO
}

/**
 * A semaphore of a number of permits. available counts free permits, and below zero the waiters; waiters are
 * resumed in order on release, skipping the cancelled ones.
 */
class PermitSemaphore(@JvmField val permits: Int) {
    /**
     * Volatile because the field updater changes it without holding the lock.
     */
    @Volatile
    @JvmField
    var available: Int = permits

    private val waiters = ArrayDeque<CancellableSuspension>()

    // Permits released while their waiter was still on its way to the queue.
    private var handedOver = 0

    // Releases the permit of a waiter that was cancelled after it got one.
    @JvmField
    val releaseOnCancel: (Throwable) -> Unit = { release() }

    // Queues the waiter, or resumes it at once with a permit handed over in the meantime.
    fun enqueue(waiter: CancellableSuspension): Boolean {
        synchronized(this) {
            // A permit released while nobody was queued waits in handedOver, and the next waiter
            // takes it instead of queueing.
            if (handedOver == 0) {
                waiters.addLast(waiter)
                return true
            }
            handedOver--
        }
        // The resume runs outside the lock; releaseOnCancel returns the permit if the waiter is
        // cancelled meanwhile.
        waiter.resume(Unit, releaseOnCancel)
        return true
    }

    fun release() {
        while (true) {
            // An old value of 0 or more means nobody waited, so the permit simply goes back. A
            // negative value means a waiter is owed it.
            if (SemaphoreUpdaters.available.getAndIncrement(this) >= 0) return
            val waiter = synchronized(this) {
                waiters.pollFirst() ?: run {
                    // The waiter has already taken its count but has not reached the queue yet, so
                    // the permit is left for enqueue.
                    handedOver++
                    return
                }
            }
            // tryResume answers null for a cancelled waiter, and the loop then releases again on
            // behalf of the next one.
            val token = waiter.tryResume(Unit, null, releaseOnCancel)
            if (token != null) {
                waiter.completeResume(token)
                return
            }
        }
    }
}

object SemaphoreUpdaters {
    @JvmField
    val available: AtomicIntegerFieldUpdater<PermitSemaphore> = AtomicIntegerFieldUpdater.newUpdater(PermitSemaphore::class.java, "available")
}
