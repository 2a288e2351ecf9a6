package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Running a block while a lifecycle is started: LifecycleBitmapLoader kind 1 with its observer.

fun Lifecycle.currentState(): Lifecycle.State = currentState

/**
 * Launches the block into jobHolder on the start event and cancels it on the cancel event; the
 * mutex keeps a new run from overlapping the one still finishing. ON_DESTROY ends the wait.
 */
class StartStopObserver(
    private val startEvent: Lifecycle.Event,
    private val jobHolder: ObjectHolder,
    private val scope: CoroutineScope,
    private val cancelEvent: Lifecycle.Event,
    private val waiter: Continuation<Any?>,
    private val mutex: Mutex,
    private val block: suspend CoroutineScope.() -> Unit,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == startEvent) {
            // coroutineScope holds the lock until every child launched by block has ended, so a
            // new run cannot start beside a cancelled one still unwinding.
            jobHolder.value = scope.launch { mutex.withLock { coroutineScope { block() } } }
            return
        }
        // Cancelling a job that already finished does nothing, so its state needs no check. There
        // is no return here: when cancelEvent is ON_DESTROY, one event both cancels the run and
        // ends the wait.
        if (event == cancelEvent) {
            (jobHolder.value as Job?)?.cancel()
            jobHolder.value = null
        }
        if (event == Lifecycle.Event.ON_DESTROY) waiter.resumeWith(Result.success(Unit))
    }
}

object LifecycleSupport {
    /**
     * Runs block (a state-machine lambda of (scope, continuation)) each time owner is started, until
     * it is destroyed; gives Unit or the suspension marker.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun runWhileActive(owner: LifecycleOwner, block: Function2<Any?, Any?, Any?>, cont: Continuation<Any?>): Any? {
        val lifecycle = owner.lifecycle
        // A destroyed lifecycle never starts again, so this returns at once instead of waiting
        // forever.
        if (lifecycle.currentState() == Lifecycle.State.DESTROYED) return Unit
        return callSuspending(cont) {
            coroutineScope {
                // Main.immediate: the lifecycle takes observers on the main thread only.
                withContext(Dispatchers.Main.immediate) {
                    // The loader is given the outer scope, so runs it launches belong to this call
                    // and end with it.
                    LifecycleBitmapLoader(lifecycle, this@coroutineScope, block as suspend CoroutineScope.() -> Unit)(this)
                }
            }
        }
    }
}
