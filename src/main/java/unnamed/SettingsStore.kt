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
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val BUG_MESSAGE = "This is a bug in DataStore. Please file a bug at: " +
    "https://issuetracker.google.com/issues/new?component=907884&template=1466542"

// The states of the store's in-memory copy.
sealed class g81

// Data read or written at version a.
class ml(@JvmField val hash: Int, @JvmField val a: Int, @JvmField val b: Any?) : g81() {
    val result: Any? get() = b
}

// Data at version a, without the value.
class np0(@JvmField val a: Int) : g81()

// Nothing read yet.
object cd1 : g81()

// The last read failed.
class du0(@JvmField val b: Throwable, @JvmField val version: Int) : g81()

// The store's scope has ended: nothing more is read or written.
class hy(@JvmField val b: Throwable) : g81()

typealias CounterEvent = ml
typealias l81 = MutableStateFlow<g81>
typealias SnapshotStore = qm
typealias SnapshotUpdater = DataStoreUpdate
typealias cg = ClosedSendChannelException

// The in-memory copy: a final state stays, and data gives way only to data of a higher version.
class StateCache {
    @JvmField
    val d: l81 = MutableStateFlow(cd1)

    fun C(): g81 = d.value

    fun E(state: g81) = d.update { cached ->
        when (cached) {
            is hy -> cached
            is ml -> if (state is hy || (state is ml && state.a > cached.a)) state else cached
            else -> state
        }
    }
}

// Holds a counter (kinds other than 24), or maps the cache's states to their data (kind 24).
class gj0(@JvmField val kind: Int, @JvmField val d: Any?) : kotlinx.coroutines.flow.Flow<Any?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Any?>) {
        (d as kotlinx.coroutines.flow.Flow<*>).collect { state ->
            collector.emit(
                when (state) {
                    is ml -> state.b
                    is du0 -> throw state.b
                    else -> error(BUG_MESSAGE)
                }
            )
        }
    }
}

// The version counter and the lock that writers take; one process, so no one else notifies.
class VersionCoordinator {
    @JvmField
    val b = gj0(0, AtomicInteger(0))

    val updateNotifications: kotlinx.coroutines.flow.Flow<Unit> = emptyFlow()
    private val mutex = Mutex()

    fun currentVersion(): Int = (b.d as AtomicInteger).get()

    suspend fun <T> lock(block: suspend () -> T): T = mutex.withLock { block() }
}

class sw0 {
    @JvmField
    var c: Int = 0
}

// Writes the data into the scratch file that the store then renames over its own.
class mj1(private val store: qm) {
    val scratch = File(store.file.path + ".tmp")

    fun b(continuation: Continuation<Any?>, value: Any?): Any? {
        FileOutputStream(scratch).use {
            store.serializer.writeTo(it, value)
            it.fd.sync()
        }
        return Unit
    }
}

// The update queue: l offers a message and answers ge when closed, he when refused.
class yb(@JvmField val channel: Channel<Any?>) {
    fun l(message: Any?): Any {
        val result = channel.trySend(message)
        return when {
            result.isClosed -> ge(result.exceptionOrNull())
            result.isFailure -> he
            else -> Unit
        }
    }
}

class ge(@JvmField val a: Throwable?)

object he

// The acknowledgement of one update: it completes with the new data or the failure.
class ch(active: Boolean) {
    @JvmField
    val deferred = CompletableDeferred<Any?>()

    // The ack belongs to no parent job.
    fun M(parent: Job?) = Unit

    fun f0(continuation: Continuation<Any?>): Any? = callSuspending(continuation) { deferred.await() }
}

class zl0(
    @JvmField val transform: t30?,
    @JvmField val ack: ch,
    @JvmField val lastState: g81,
    @JvmField val context: CoroutineContext
)

// The consumer of the update queue, running while messages remain.
class de(private val store: qm, completion: Continuation<Any?>?, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val remaining = store.g.d as AtomicInteger
        check(remaining.get() > 0)
        do {
            scope.ensureActive()
            store.handleUpdate(store.f.channel.receive() as zl0)
        } while (remaining.decrementAndGet() != 0)
    }
}

// Kind 2 reads the store's state; kind 0 counts a new collector of its data.
class yl(private val store: qm, completion: Continuation<Any?>?, private val kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(receiver: Any?): Any? = if (kind == 2) store.readState() else store.incrementCollector()
}

fun interface SuspendPredicate {
    fun test(value: Any?, frame: Continuation<Any?>): Any?
}

suspend fun SuspendPredicate.matches(value: Any?): Boolean =
    suspendCoroutineUninterceptedOrReturn<Any?> { test(value, it) } as Boolean

// Lets values through while they are not final.
class zl(private val kind: Int, completion: Continuation<Any?>?) : SuspendPredicate {
    override fun test(value: Any?, frame: Continuation<Any?>): Any? = value !is hy
}

// Kind 0 drops data not newer than the given data; kind 3 runs a task.
class am(private val target: Any?, completion: Continuation<Any?>?, private val kind: Int) : SuspendPredicate,
    suspend (CoroutineScope) -> Any? {
    override fun test(value: Any?, frame: Continuation<Any?>): Any? = value is ml && value.a <= (target as ml).a

    override suspend fun invoke(scope: CoroutineScope): Any? = (target as ExecutorTask).run()
}

// Counts a collector of the store's data as gone.
class bm(private val store: qm, completion: Continuation<Any?>?) : () -> Unit {
    override fun invoke() = store.decrementCollector()
}

// Flow operators: 17 runs a block first, 20 takes values while a predicate holds, 19 drops them
// while it holds.
class h6(private val a: Any?, private val b: Any?, private val kind: Int, private val flag: Boolean) :
    kotlinx.coroutines.flow.Flow<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Any?>) {
        when (kind) {
            17 -> {
                (a as suspend (Any?) -> Any?)(collector)
                (b as kotlinx.coroutines.flow.Flow<Any?>).collect(collector)
            }
            20 -> {
                val taker = ChainedSuspendFunction(1, ForwardingCollector(collector, 2), b)
                try {
                    (a as kotlinx.coroutines.flow.Flow<Any?>).collect(taker)
                } catch (e: AbortCollectException) {
                    if (e.owner !== taker) throw e
                }
            }
            else -> {
                var passing = false
                (a as kotlinx.coroutines.flow.Flow<Any?>).collect { value ->
                    if (passing || !(b as SuspendPredicate).matches(value)) {
                        passing = true
                        collector.emit(value)
                    }
                }
            }
        }
    }
}

// Runs the block once the flow ends, however it ends.
class az(private val upstream: kotlinx.coroutines.flow.Flow<Any?>, private val block: () -> Unit) :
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
class qm(
    @JvmField val file: File,
    @JvmField val serializer: ValueSerializer,
    @JvmField val d: CoroutineScope,
    private val request: ProcessingOptions,
) : SettingsSource {
    @JvmField
    val i = StateCache()

    @JvmField
    val f = yb(Channel(Channel.UNLIMITED))

    @JvmField
    val g = gj0(0, AtomicInteger(0))

    private val coordinator = VersionCoordinator()
    private val initLock = Mutex()
    private val collectors = AtomicInteger(0)
    private var collectorJob: Job? = null

    // The store is its own update actor: m.f is the queue, m.g the pending count, m.d the scope.
    val m: qm get() = this

    init {
        d.coroutineContext[Job]?.invokeOnCompletion { cause ->
            val end = cause ?: kotlinx.coroutines.CancellationException("DataStore scope was cancelled before updateData could complete")
            i.E(hy(end))
            f.channel.close(cause)
            while (true) (f.channel.tryReceive().getOrNull() as zl0?)?.ack?.deferred?.completeExceptionally(end) ?: break
        }
    }

    fun h(): VersionCoordinator = coordinator

    fun versionCounter(): VersionCoordinator = coordinator

    override fun getParentScroller(): Flow = Runner(26, SuspendWorker(this, null, 1))

    override fun collectWith(fc: TwoArgFunction, c: Continuation<Any?>): Any? {
        val transform = fc as? t30 ?: t30 { data, cont -> fc(data, cont) }
        return callSuspending(c) { withContext(EmptyCoroutineContext, SuspendWorker(this, transform, null, 2) as suspend CoroutineScope.() -> Any?) }
    }

    suspend fun readState(): g81 {
        if (i.C() is hy) return i.C()
        try {
            init()
        } catch (failure: Throwable) {
            return du0(failure, -1)
        }
        return i.C()
    }

    private suspend fun init() {
        if (i.C() is ml) return
        initLock.withLock {
            if (i.C() !is ml) i.E(SnapshotCollector(this, request)())
        }
    }

    // The data in the file, or the serializer's default when there is no file yet.
    suspend fun readSnapshot(requireLock: Boolean): ml {
        val data = try {
            FileInputStream(file).use { serializer.readFrom(it) }
        } catch (missing: FileNotFoundException) {
            serializer.getSource()
        }
        return ml(data.hashCode(), coordinator.currentVersion(), data)
    }

    // Writes the data under a new version; with updateCache the cache gets it too.
    suspend fun commit(value: Any?, updateCache: Boolean): Int {
        val counter = sw0()
        val scope = mj1(this)
        file.parentFile?.mkdirs()
        try {
            suspendCoroutineUninterceptedOrReturn<Any?> { KeyedCounterUpdate(counter, this, value, updateCache, null).d(scope, it) }
            if (!scope.scratch.renameTo(file)) throw IOException("Unable to rename ${scope.scratch} to $file")
        } catch (failure: IOException) {
            scope.scratch.delete()
            throw failure
        }
        return counter.c
    }

    suspend fun incrementCollector() {
        if (collectors.incrementAndGet() == 1) {
            collectorJob = d.launch { coordinator.updateNotifications.collect(FlowEmitter(0, this@qm)) }
        }
    }

    fun decrementCollector() {
        if (collectors.decrementAndGet() == 0) {
            collectorJob?.cancel()
            collectorJob = null
        }
    }

    suspend fun handleUpdate(update: zl0) {
        update.ack.deferred.completeWith(runCatching {
            when (val current = i.C()) {
                is ml -> transformAndWrite(update)
                is hy -> throw current.b
                else -> {
                    if (current !== update.lastState) throw (current as du0).b
                    init()
                    transformAndWrite(update)
                }
            }
        })
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun transformAndWrite(update: zl0): Any? = coordinator.lock {
        val current = i.C() as ml
        val newData = withContext(update.context) { (update.transform as suspend (Any?) -> Any?)(current.b) }
        if (current.b != newData) commit(newData, true)
        newData
    }

    companion object {
        // Reads the file again into the cache.
        @JvmStatic
        fun refresh(store: qm, requireLock: Boolean, continuation: Continuation<Any?>): Any? =
            callSuspending(continuation) { store.i.E(store.readSnapshot(requireLock)) }
    }
}
