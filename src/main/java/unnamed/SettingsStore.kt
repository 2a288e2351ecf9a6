package unnamed

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Raised when the data flow meets a state it should never see.
 */
private const val BUG_MESSAGE = "This is a bug in DataStore. Please file a bug at: " +
    "https://issuetracker.google.com/issues/new?component=907884&template=1466542"

// The states of the store's in-memory copy.
sealed class State

// Data read or written at a version.
class Data(@JvmField val hash: Int, @JvmField val version: Int, @JvmField val value: Any?) : State()

// Data at a version, without the value.
class DataVersion(@JvmField val version: Int) : State()

// Nothing read yet.
object UnInitialized : State()

// The last read failed.
class ReadException(@JvmField val readException: Throwable, @JvmField val version: Int) : State()

// The store's scope has ended: nothing more is read or written.
class Final(@JvmField val finalException: Throwable) : State()

typealias SnapshotUpdater = DataStoreUpdate

// The in-memory copy: a final state stays, and data gives way only to data of a higher version.
class StateCache {
    @JvmField
    val flow: MutableStateFlow<State> = MutableStateFlow(UnInitialized)

    fun latestState(): State = flow.value

    /**
     * A final state is never replaced. Data gives way only to a final state or to data of a
     * strictly higher version: cached version 3 keeps out another version 3 but yields to 4. Any
     * other cached state takes whatever comes, even older data.
     */
    fun tryUpdate(state: State) = flow.update { cached ->
        when (cached) {
            is Final -> cached
            is Data -> if (state is Final || (state is Data && state.version > cached.version)) state else cached
            else -> state
        }
    }
}

// Holds a counter (kinds other than 24), or maps the cache's states to their data (kind 24).
class StoreDataFlow(@JvmField val kind: Int, @JvmField val value: Any?) : kotlinx.coroutines.flow.Flow<Any?> {
    /**
     * value must be a flow of states. A read failure is rethrown to the collector, and any state
     * other than Data or ReadException fails with BUG_MESSAGE.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Any?>) {
        (value as kotlinx.coroutines.flow.Flow<*>).collect { state ->
            collector.emit(
                when (state) {
                    is Data -> state.value
                    is ReadException -> throw state.readException
                    else -> error(BUG_MESSAGE)
                }
            )
        }
    }
}

// The version counter and the lock that writers take; one process, so no one else notifies.
class VersionCoordinator {
    @JvmField
    val version = StoreDataFlow(0, AtomicInteger(0))

    /**
     * Empty, so the collector job started by incrementCollector ends as soon as it starts.
     */
    val updateNotifications: kotlinx.coroutines.flow.Flow<Unit> = emptyFlow()
    private val mutex = Mutex()

    fun currentVersion(): Int = (version.value as AtomicInteger).get()

    suspend fun <T> lock(block: suspend () -> T): T = mutex.withLock { block() }
}

class VersionRef {
    @JvmField
    var version: Int = 0
}

// Writes the data into the scratch file that the store then renames over its own.
class FileWriteScope(private val store: SingleProcessDataStore) {
    /**
     * The scratch file sits next to the target, so the rename stays within one directory.
     */
    val scratch = File(store.file.path + ".tmp")

    fun writeData(continuation: Continuation<Any?>, value: Any?): Any? {
        FileOutputStream(scratch).use {
            store.serializer.writeTo(it, value)
            // The bytes are forced to disk before the rename, so the file is never swapped for
            // data that is still only in buffers.
            it.fd.sync()
        }
        // Unit, never the suspension marker: the write does not suspend.
        return Unit
    }
}

// The update queue: trySend offers a message and answers ClosedResult when closed, FailedResult when refused.
class MessageQueue(@JvmField val channel: Channel<Any?>) {
    fun trySend(message: Any?): Any {
        // With an UNLIMITED channel, trySend fails only once the channel is closed.
        val result = channel.trySend(message)
        return when {
            // A closed result also counts as a failure, so it is checked first.
            result.isClosed -> ClosedResult(result.exceptionOrNull())
            result.isFailure -> FailedResult
            else -> Unit
        }
    }
}

class ClosedResult(@JvmField val cause: Throwable?)

object FailedResult

// The acknowledgement of one update: it completes with the new data or the failure.
class UpdateAck(active: Boolean) {
    @JvmField
    val deferred = CompletableDeferred<Any?>()

    // The ack belongs to no parent job.
    fun initParentJob(parent: Job?) = Unit

    fun awaitAck(continuation: Continuation<Any?>): Any? = callSuspending(continuation) { deferred.await() }
}

class UpdateMessage(
    @JvmField val transform: RawSuspendFunction2?,
    @JvmField val ack: UpdateAck,
    @JvmField val lastState: State,
    @JvmField val context: CoroutineContext
)

// The consumer of the update queue, running while messages remain.
class MessageConsumer(private val store: SingleProcessDataStore, completion: Continuation<Any?>?, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val remaining = store.remainingMessages.value as AtomicInteger
        // check throws IllegalStateException when no message is pending.
        check(remaining.get() > 0)
        do {
            // A cancelled scope stops the loop before the next receive; the messages still queued
            // are failed by the scope's completion handler in the store.
            scope.ensureActive()
            store.handleUpdate(store.messageQueue.channel.receive() as UpdateMessage)
        } while (remaining.decrementAndGet() != 0)
    }
}

// Kind 2 reads the store's state; kind 0 counts a new collector of its data.
class ReadOrIncrementBlock(private val store: SingleProcessDataStore, completion: Continuation<Any?>?, private val kind: Int) : suspend (Any?) -> Any? {
    /**
     * Any kind other than 2 counts a collector.
     */
    override suspend fun invoke(receiver: Any?): Any? = if (kind == 2) store.readState() else store.incrementCollector()
}

fun interface SuspendPredicate {
    fun test(value: Any?, frame: Continuation<Any?>): Any?
}

suspend fun SuspendPredicate.matches(value: Any?): Boolean =
    suspendCoroutineUninterceptedOrReturn<Any?> { test(value, it) } as Boolean

// Lets values through while they are not final.
class NotFinalPredicate(private val kind: Int, completion: Continuation<Any?>?) : SuspendPredicate {
    override fun test(value: Any?, frame: Continuation<Any?>): Any? = value !is Final
}

// Kind 0 drops data not newer than the given data; kind 3 runs a task.
class StaleDataPredicateOrTask(private val target: Any?, completion: Continuation<Any?>?, private val kind: Int) : SuspendPredicate,
    suspend (CoroutineScope) -> Any? {
    /**
     * Equal versions count as stale: against target version 5, data at 5 is dropped and data at 6
     * passes. target must be Data.
     */
    override fun test(value: Any?, frame: Continuation<Any?>): Any? = value is Data && value.version <= (target as Data).version

    /**
     * The decode runs in the caller's coroutine; target must be an ExecutorTask.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = (target as ExecutorTask).run()
}

// Counts a collector of the store's data as gone.
class DecrementCollectorBlock(private val store: SingleProcessDataStore, completion: Continuation<Any?>?) : () -> Unit {
    override fun invoke() = store.decrementCollector()
}

// Flow operators: 17 runs a block first, 20 takes values while a predicate holds, 19 drops them
// while it holds.
class OperatorFlow(private val first: Any?, private val second: Any?, private val kind: Int, private val flag: Boolean) :
    kotlinx.coroutines.flow.Flow<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Any?>) {
        when (kind) {
            // The block runs before the upstream, and both use the same collector.
            17 -> {
                (first as suspend (Any?) -> Any?)(collector)
                (second as kotlinx.coroutines.flow.Flow<Any?>).collect(collector)
            }
            20 -> {
                val taker = ChainedSuspendFunction(1, ForwardingCollector(collector, 2), second)
                try {
                    (first as kotlinx.coroutines.flow.Flow<Any?>).collect(taker)
                } catch (e: AbortCollectException) {
                    // Only the abort thrown by this taker ends the take quietly; any other abort,
                    // even a nested one, propagates.
                    if (e.owner !== taker) throw e
                }
            }
            else -> {
                var passing = false
                (first as kotlinx.coroutines.flow.Flow<Any?>).collect { value ->
                    if (passing || !(second as SuspendPredicate).matches(value)) {
                        // Once one value fails the predicate, every later value passes without
                        // being tested.
                        passing = true
                        collector.emit(value)
                    }
                }
            }
        }
    }
}

// Runs the block once the flow ends, however it ends.
class OnCompletionFlow(private val upstream: kotlinx.coroutines.flow.Flow<Any?>, private val block: () -> Unit) :
    kotlinx.coroutines.flow.Flow<Any?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Any?>) {
        try {
            upstream.collect(collector)
        } finally {
            block()
        }
    }
}

/**
 * The settings store: data kept in [file], read once at the first collection (after the pending
 * init tasks of [request] ran), and written one update at a time by the queue's consumer.
 */
class SingleProcessDataStore(
    @JvmField val file: File,
    @JvmField val serializer: ValueSerializer,
    @JvmField val scope: CoroutineScope,
    private val request: ProcessingOptions,
) : SettingsSource {
    @JvmField
    val inMemoryCache = StateCache()

    @JvmField
    val messageQueue = MessageQueue(Channel(Channel.UNLIMITED))

    @JvmField
    val remainingMessages = StoreDataFlow(0, AtomicInteger(0))

    private val coordinator = VersionCoordinator()
    private val initLock = Mutex()
    private val collectors = AtomicInteger(0)
    private var collectorJob: Job? = null

    // The store is its own update actor: it holds the queue, the pending count and the scope.
    val actor: SingleProcessDataStore get() = this

    init {
        // When the scope's job ends, the store becomes final, the queue closes, and every queued
        // update fails with the same cause, so no updateData caller waits forever. A normal end
        // gets a CancellationException as its cause.
        scope.coroutineContext[Job]?.invokeOnCompletion { cause ->
            val end = cause ?: kotlinx.coroutines.CancellationException("DataStore scope was cancelled before updateData could complete")
            inMemoryCache.tryUpdate(Final(end))
            messageQueue.channel.close(cause)
            // A closed channel still hands out what it held, so this drains every message queued
            // before the close.
            while (true) (messageQueue.channel.tryReceive().getOrNull() as UpdateMessage?)?.ack?.deferred?.completeExceptionally(end) ?: break
        }
    }

    fun versionCounter(): VersionCoordinator = coordinator

    override fun getData(): Flow = Runner(26, SuspendWorker(this, null, 1))

    override fun updateData(transform: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? {
        // A lambda that is not already a RawSuspendFunction2 is wrapped, so the worker always gets
        // one.
        val rawTransform = transform as? RawSuspendFunction2 ?: RawSuspendFunction2 { data, cont -> transform(data, cont) }
        return callSuspending(continuation) { withContext(EmptyCoroutineContext, SuspendWorker(this, rawTransform, null, 2) as suspend CoroutineScope.() -> Any?) }
    }

    suspend fun readState(): State {
        // A final store is never read again.
        if (inMemoryCache.latestState() is Final) return inMemoryCache.latestState()
        try {
            init()
        } catch (failure: Throwable) {
            // A failed init comes back as a state, with version -1, rather than being thrown.
            return ReadException(failure, -1)
        }
        return inMemoryCache.latestState()
    }

    private suspend fun init() {
        // This check runs without the lock; the check repeated under the lock makes sure only one
        // caller loads the snapshot.
        if (inMemoryCache.latestState() is Data) return
        initLock.withLock {
            if (inMemoryCache.latestState() !is Data) inMemoryCache.tryUpdate(SnapshotCollector(this, request)())
        }
    }

    // The data in the file, or the serializer's default when there is no file yet.
    suspend fun readSnapshot(requireLock: Boolean): Data {
        val data = try {
            // A file that cannot be opened gives the serializer's default; failures while reading
            // propagate.
            FileInputStream(file).use { serializer.readFrom(it) }
        } catch (missing: FileNotFoundException) {
            serializer.getDefaultValue()
        }
        // The version is the coordinator's current count; reading does not raise it.
        return Data(data.hashCode(), coordinator.currentVersion(), data)
    }

    // Writes the data under a new version; with updateCache the cache gets it too.
    suspend fun commit(value: Any?, updateCache: Boolean): Int {
        val counter = VersionRef()
        val writeScope = FileWriteScope(this)
        // Parent directories are made first, so the scratch file can be created in a fresh
        // directory.
        file.parentFile?.mkdirs()
        try {
            suspendCoroutineUninterceptedOrReturn<Any?> { KeyedCounterUpdate(counter, this, value, updateCache, null).invokeRaw(writeScope, it) }
            // renameTo answers false rather than throwing, so the failure is turned into an
            // IOException and the scratch file is removed below.
            if (!writeScope.scratch.renameTo(file)) throw IOException("Unable to rename ${writeScope.scratch} to $file")
        } catch (failure: IOException) {
            // On an I/O failure the scratch file is removed before the failure is rethrown.
            writeScope.scratch.delete()
            throw failure
        }
        // VersionRef starts at 0, and the answer is whatever the write block stored in it.
        return counter.version
    }

    suspend fun incrementCollector() {
        // Only the first collector starts the job, and only the last one to leave cancels it.
        if (collectors.incrementAndGet() == 1) {
            collectorJob = scope.launch { coordinator.updateNotifications.collect(FlowEmitter(0, this@SingleProcessDataStore)) }
        }
    }

    fun decrementCollector() {
        if (collectors.decrementAndGet() == 0) {
            collectorJob?.cancel()
            collectorJob = null
        }
    }

    suspend fun handleUpdate(update: UpdateMessage) {
        // runCatching turns any failure into a failed ack, so the consumer loop carries on to the
        // next message.
        update.ack.deferred.completeWith(runCatching {
            when (val current = inMemoryCache.latestState()) {
                is Data -> transformAndWrite(update)
                is Final -> throw current.finalException
                else -> {
                    // A read failure other than the one the sender saw is thrown; when it is the
                    // same one, init is tried again.
                    if (current !== update.lastState) throw (current as ReadException).readException
                    init()
                    transformAndWrite(update)
                }
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun transformAndWrite(update: UpdateMessage): Any? = coordinator.lock {
        val current = inMemoryCache.latestState() as Data
        // The transform runs in the caller's context.
        val newData = withContext(update.context) { (update.transform as suspend (Any?) -> Any?)(current.value) }
        // Equal data is not written again; newData is the answer either way.
        if (current.value != newData) commit(newData, true)
        newData
    }

    companion object {
        // Reads the file again into the cache.
        @JvmStatic
        fun refresh(store: SingleProcessDataStore, requireLock: Boolean, continuation: Continuation<Any?>): Any? =
            callSuspending(continuation) { store.inMemoryCache.tryUpdate(store.readSnapshot(requireLock)) }
    }
}
