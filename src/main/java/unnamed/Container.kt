package unnamed

import android.net.Uri
import android.util.Log
import androidx.lifecycle.Lifecycle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update


object CoroutineContexts {
    @JvmStatic
    fun plusNullable(name: CoroutineContext, context: CoroutineContext?): CoroutineContext = if (context == null) name else name + context
}

// Runs block while the lifecycle is started, on the main thread.
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
class WhileStartedTask(private val lifecycle: Lifecycle?, private val scope: CoroutineScope?, private val block: RawSuspendFunction2?, completion: Continuation<Any?>?) :
    suspend (CoroutineScope) -> Any? {
    /**
     * Lifecycle and scope must be set; a null one throws NullPointerException when the task runs.
     */
    override suspend fun invoke(receiver: CoroutineScope): Any? =
        LifecycleBitmapLoader(lifecycle!!, scope!!, block as suspend CoroutineScope.() -> Unit)(receiver)
}

// A queued intent: the job that tracks it and its block.
class QueuedIntent(@JvmField val job: Any?, @JvmField val block: Any?)

// The channel's iterator: hasNext asks, possibly suspending, whether one more element exists.
class IntentChannelIterator(channel: Channel<Any?>) {
    private val iterator: ChannelIterator<Any?> = channel.iterator()

    fun hasNext(cont: Continuation<Any?>): Any? = callSuspending(cont) { iterator.hasNext() }

    /**
     * The channel's iterator throws if next is called without a hasNext before it.
     */
    fun next(): Any? = iterator.next()
}

// On completion of an intent's coroutine, completes the job that tracks it (kind 9).
@Suppress("UNUSED_PARAMETER")
class JobCompleter(kind: Int, private val target: Any?) : (Throwable?) -> Unit {
    /**
     * The cause is ignored, so a failed intent still completes its job normally, and any other
     * target is left alone.
     */
    override fun invoke(cause: Throwable?) {
        (target as? CompletableJob)?.complete()
    }
}

class ContainerSettings(@JvmField val exceptionHandler: CoroutineExceptionHandler)

/**
 * A screen's state and one-shot events, changed by intents that run one by one in dispatch order,
 * each in its own coroutine named orbit-intent-N; a failing intent is logged and the next one runs.
 */
class Container(private val scope: CoroutineScope, initial: Any?, host: Any?) {
    @JvmField
    val settings = ContainerSettings(CoroutineExceptionHandler { _, e -> Log.e("Container", "intent failed", e) })

    @JvmField
    val intents = Channel<Any?>(Channel.UNLIMITED)

    @JvmField
    val intentCounter = AtomicInteger(0)

    val state = MutableStateFlow(initial)
    /**
     * A channel, not a shared flow: each event goes to one collector only and waits until one
     * collects it.
     */
    val events = Channel<Any?>(Channel.UNLIMITED)

    @JvmField
    val channelScope = ChannelScope(this, host)

    /**
     * Makes the worker launch on the first dispatch only.
     */
    private val started = AtomicBoolean(false)

    // State values and events in one flow.
    fun updates(): kotlinx.coroutines.flow.Flow<Any?> = merge(state, events.receiveAsFlow())

    fun dispatch(block: Any): Job {
        // A child of the scope's job, so cancelling the scope cancels it; as a supervisor it is
        // not failed by its own children. A scope without a Job gives a root job.
        val job = SupervisorJob(scope.coroutineContext[Job])
        // Plain Function2 lambdas are wrapped so that the queue holds one kind of block.
        val intent = block as? RawSuspendFunction2 ?: RawSuspendFunction2 { receiver, cont -> (block as Function2<Any?, Any?, Any?>).invoke(receiver, cont) }
        intents.trySend(QueuedIntent(job, intent))
        // Queued before the launch, so the worker finds the intent. compareAndSet lets only one of
        // two concurrent first dispatches start a worker.
        if (started.compareAndSet(false, true)) Coroutines.launch(scope, null, SuspendWorker(this, null, 7), 3)
        return job
    }
}

// What an intent works on: its container's state and events, and the screen's host.
class ChannelScope(private val container: Container, @JvmField val host: Any?) {
    val state: StateFlow<Any?> get() = container.state

    /**
     * update retries on contention, so the reducer can run more than once and must not have side
     * effects.
     */
    fun update(reducer: (Any?) -> Any?) = container.state.update(reducer)

    // A reducer changes the state; anything else is an event.
    @Suppress("UNCHECKED_CAST")
    fun send(value: Any?) {
        if (value is StateReducer || value is StateUpdate) update(value as (Any?) -> Any?) else emit(value)
    }

    fun emit(value: Any?) {
        container.events.trySend(value)
    }

    /**
     * Never suspends; it returns what the plain emit returns.
     */
    fun emit(value: Any?, cont: Continuation<Any?>): Any? = emit(value)

    suspend fun runStep(step: suspend (ChannelScope) -> Unit) = step(this)
}

// The settings screen's state.
data class ScreenState(val loading: Boolean = false, val openPath: Uri? = null, val savePath: Uri? = null)

// Kinds 8, 10, 12, 15, 17 and 19 set the loading flag of a ScreenState, all others clear it.
class StateReducer(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(state: Any?): Any? {
        val current = state as? ScreenState ?: ScreenState()
        // For example, kind 10 sets loading and kind 9 clears it. A state that is not a
        // ScreenState becomes a default ScreenState first.
        return current.copy(loading = kind in setOf(8, 10, 12, 15, 17, 19))
    }
}

// Kind 0 makes value the state; 16 and 17 clear the open and save path of a ScreenState.
@Suppress("UNUSED_PARAMETER")
class StateUpdate(private val kind: Int, private val value: Any? = null, m: Int = 0) : (Any?) -> Any? {
    /**
     * Kind 0 replaces the whole state, of whatever type. For 16 and 17, a state that is not a
     * ScreenState becomes a default one with that path cleared.
     */
    override fun invoke(state: Any?): Any? = when (kind) {
        0 -> value
        16 -> (state as? ScreenState ?: ScreenState()).copy(openPath = null)
        17 -> (state as? ScreenState ?: ScreenState()).copy(savePath = null)
        else -> state
    }
}

// Effects and events of the screens.
open class UriEffect(@JvmField val uri: Uri) {
    /**
     * Equal only for the exact same class and uri, so OpenPathResolved(u) never equals
     * SaveDirectoryLoaded(u).
     */
    override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as UriEffect).uri == uri
    override fun hashCode() = uri.hashCode()
    override fun toString() = "${javaClass.simpleName}($uri)"
}

class OpenPathResolved(uri: Uri) : UriEffect(uri)
class SaveDirectoryLoaded(uri: Uri) : UriEffect(uri)
object OpenPathFailed : UriEffect(Uri.EMPTY)
object SaveDirectoryFailed : UriEffect(Uri.EMPTY)
object NoUriEffect

open class SettingsEffect
object RefreshSucceeded : SettingsEffect()
object RefreshFailed : SettingsEffect()
data class SnapshotLoaded(val value: Any?) : SettingsEffect()
object SnapshotFailed : SettingsEffect()

class TableNamesEffect(@JvmField val names: Array<String>, @JvmField val enabled: Boolean)
class TableNamesRequest(@JvmField val names: Array<String>, @JvmField val enabled: Boolean)

object OpenTransferDone
object OpenTransferFailed
object SaveTransferDone
object SaveTransferFailed

data class UriResolvedEvent(val uri: Uri)
data class SelectionResolvedEvent(val uri: Uri)

data class TextEffect(val key: String?, val kind: Int)
object FailedState
object DoneState

enum class FetchStepMarkers { ZeroDone, OneDone, TwoDone, ThreeDone, FourDone, FiveDone, ZeroFailed, OneFailed, TwoFailed, ThreeFailed, FourFailed, FiveFailed }

// The six fetches that the fetch steps run in turn.
interface FetchSource {
    suspend fun fetchZero(shouldFail: Boolean): Result<Any?>
    suspend fun fetchOne(shouldFail: Boolean): Result<Any?>
    suspend fun fetchTwo(shouldFail: Boolean): Result<Any?>
    suspend fun fetchThree(shouldFail: Boolean): Result<Any?>
    suspend fun fetchFour(shouldFail: Boolean): Result<Any?>
    suspend fun fetchFive(shouldFail: Boolean): Result<Any?>
}

interface FetchOwner {
    val source: FetchSource
}

// Step i of the fetch chain; past the last step the chain ends.
class StepBlock(private val index: Int, private val shouldFail: Boolean) : suspend (ChannelScope) -> Unit {
    override suspend fun invoke(scope: ChannelScope) {
        // Indexes above 5 end the chain. A host that is not a FetchOwner throws
        // ClassCastException.
        if (index <= 5) FetchStepCoroutine(scope.host as FetchOwner, shouldFail, index)(scope)
    }
}

// A key fetch that a settings intent (worker kind 11) runs.
fun interface KeyFetcher {
    fun fetch(key: String?, cont: Continuation<Any?>): Any?
}

interface FactoryHolder {
    val factory: KeyFetcher
}

class Base64Table(private val label: String) {
    fun name() = label
}

// The Base64 alphabets (RFC 4648): the standard one and the URL- and file-name-safe one.
object Base64Tables {
    val all = listOf(Base64Table("base64"), Base64Table("base64url"))
}

// Runs target's block in the given scope.
@Suppress("UNUSED_PARAMETER")
class ScopedBlock(private val target: Any, completion: Continuation<Any?>?, private val kind: Int) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run(scope: CoroutineScope) = (target as suspend (CoroutineScope) -> Unit)(scope)
}

@Suppress("UNUSED_PARAMETER")
suspend fun Coroutines.runScoped(scope: CoroutineScope, forceRefresh: Boolean, block: ScopedBlock) = block.run(scope)
