/*
 * Runs one of two jobs, picked by the kind that each constructor fixes. Kind 0 loads a bitmap
 * through BitmapLoaderHelper and returns what it awaits. Kind 1 registers a StartStopObserver on a
 * lifecycle with the scope and block. It then suspends until the observer's waiter resumes, and
 * returns Unit.
 */
package unnamed

import android.graphics.Bitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * The meaning of owner, source and target depends on kind, so each is cast back to the type that
 * its constructor took.
 */
class LifecycleBitmapLoader private constructor(
    val kind: Int,
    val owner: Any?,
    val source: Any?,
    val target: Any?,
    val options: Any?,
    val bitmap: Bitmap?,
 ) : suspend (CoroutineScope) -> Any? {

    constructor(owner: LoadOwner, source: LoadSource, target: LoadTarget, options: LoadOptions, bitmap: Bitmap?) :
        this(0, owner, source, target, options, bitmap)

    /**
     * For kind 1, owner is the lifecycle, source is the scope and target is the block, while
     * options and bitmap stay null.
     */
    constructor(lifecycle: Lifecycle, scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit) :
        this(1, lifecycle, scope, block, null, null)

    override suspend fun invoke(scope: CoroutineScope): Any? {
        if (kind == 0) {
            val loadOwner = owner as LoadOwner
            // The helper gets only whether a bitmap was passed, not the bitmap itself.
            val bitmapLoader = BitmapLoaderHelper(
                loadOwner,
                (source as LoadSource).data,
                0,
                loadOwner,
                target as LoadTarget,
                options as LoadOptions,
                bitmap != null,
            )
            return bitmapLoader.await(loadOwner)
        }

        val lifecycle = owner as Lifecycle
        // A destroyed lifecycle gives no more events, so this returns at once without adding an
        // observer.
        if (lifecycle.currentState() == Lifecycle.State.DESTROYED) return Unit
        // Hold references for cleanup once the wait ends
        val jobHolder = ValueHolder()
        val observerHolder = ValueHolder()
        // On normal exit, failure or cancellation alike, the finally step cancels any job the
        // observer stored and removes the observer.
        try {
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                val waiter = Coroutines.cancellableSuspension(Coroutines.intercept(continuation))
                @Suppress("UNCHECKED_CAST")
                val observer = StartStopObserver(
                    Lifecycle.Event.ON_START,
                    jobHolder,
                    source as CoroutineScope,
                    Lifecycle.Event.ON_STOP,
                    waiter,
                    Mutex(),
                    target as suspend CoroutineScope.() -> Unit,
                )
                // The observer is stored before addObserver so that the cleanup can still remove
                // it if registration or waiting throws.
                observerHolder.value = observer
                lifecycle.addObserver(observer)
                waiter.awaitResult()
            }
        } finally {
            (jobHolder.value as Job?)?.cancel(null)
            (observerHolder.value as LifecycleObserver?)?.let { lifecycle.removeObserver(it) }
        }
        return Unit
    }
}
