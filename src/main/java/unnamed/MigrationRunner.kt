/*
 * Holds two unrelated suspend bodies in one class and reuses the same untyped fields for each
 * mode. In mode 0 the receiver is the starting data. Each migration is asked shouldMigrate on the
 * current data; when it answers true, a PrefsMigrationCleaner for it joins the cleanup list and
 * its migrate output becomes the data the next migration sees. The final data is returned. In mode
 * 1 a UriTransferTask built from the stored uri, resolver, name, type and target runs in the
 * receiver scope's context, and its outcome comes back as a Result. Each invoke goes through
 * create, so every run starts at label 0 on a fresh instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.content.ContentResolver
import android.content.SharedPreferences
import android.net.Uri
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body with two modes: 0 runs a list of PreferenceKeyChecker migrations over data and collects cleanups;
 * 1 runs a UriTransferTask in the scope context.
 */
class MigrationRunner : StateMachineLambda, RawSuspendFunction2 {
    @JvmField
    var label: Int = 0

    /**
     * In mode 0 this is the data carried across a shouldMigrate suspension. In mode 1 it is the
     * receiver scope until the transfer starts.
     */
    @JvmField
    var state: Any? = null

    @JvmField
    val mode: Int

    /**
     * Mode 0 keeps the migration iterator here and the current migration in secondary. Mode 1
     * keeps the uri here and the resolver in secondary.
     */
    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    /**
     * In mode 0 this first holds the starting data set by create and later the cleanup list. In
     * mode 1 it holds the name.
     */
    @JvmField
    var extra: Any? = null

    /**
     * In mode 0 this is the migration list, and output is the cleanup list. In mode 1 these are
     * the type string and the target uri.
     */
    @JvmField
    val input: Any?

    @JvmField
    val output: Any?

    constructor(uri: Uri?, resolver: ContentResolver?, name: String?, type: String?, target: Uri?, completion: Continuation<Any?>?) : super(2, completion) {
        mode = 1
        primary = uri
        secondary = resolver
        extra = name
        input = type
        output = target
    }

    override fun invokeRaw(receiver: Any?, completion: Any?): Any? {
        when (mode) {
            0 -> return (create(completion as Continuation<Any?>, receiver) as MigrationRunner).doResume(Unit)
            else -> {
                val scope = receiver as CoroutineScope?
                return (create(completion as Continuation<Any?>, scope) as MigrationRunner).doResume(Unit)
            }
        }
    }

    override fun create(completion: Continuation<Any?>, value: Any?): Continuation<Any?> {
        val output = this.output
        val input = this.input
        when (mode) {
            0 -> {
                val runner = MigrationRunner(input as List<*>?, output as ArrayList<*>?, completion)
                // The receiver, which is the data to migrate, is parked in extra and read back as
                // the starting data at label 0.
                runner.extra = value
                return runner
            }
            else -> {
                val runner = MigrationRunner(
                    primary as Uri?,
                    secondary as ContentResolver?,
                    extra as String?,
                    input as String?,
                    output as Uri?,
                    completion
                )
                runner.state = value
                return runner
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun doResume(raw: Any?): Any? {
        val output = this.output
        val input = this.input
        val suspended: Any? = COROUTINE_SUSPENDED
        when (mode) {
            0 -> {
                val currentLabel = label
                val cleanups: MutableList<Any?>
                val iterator: Iterator<*>
                var data: Any?
                var migration: PreferenceKeyChecker
                var shouldMigrate: Any?
                if (currentLabel == 1) {
                    data = state
                    migration = secondary as PreferenceKeyChecker
                    iterator = primary as Iterator<*>
                    cleanups = extra as MutableList<Any?>
                    throwOnFailure(raw)
                    shouldMigrate = raw
                } else {
                    if (currentLabel == 0) {
                        throwOnFailure(raw)
                        data = extra
                        val migrations = input as List<*>
                        cleanups = output as MutableList<Any?>
                        iterator = migrations.iterator()
                    } else if (currentLabel == 2) {
                        iterator = primary as Iterator<*>
                        cleanups = extra as MutableList<Any?>
                        throwOnFailure(raw)
                        data = raw
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // An empty list, or no migrations left, returns the data unchanged; with no
                    // migrations at all, the receiver comes straight back.
                    if (!iterator.hasNext()) {
                        return data
                    }
                    migration = iterator.next() as PreferenceKeyChecker
                    extra = cleanups
                    primary = iterator
                    secondary = migration
                    state = data
                    label = 1
                    shouldMigrate = migration.shouldMigrate(data, this)
                    if (shouldMigrate === suspended) {
                        return suspended
                    }
                }
                // Example: with migration A answering false and B answering true, A is skipped,
                // one cleanup for B is added and B's migrate output is returned.
                while (true) {
                    if (shouldMigrate as Boolean) {
                        // The cleanup is registered before migrate runs, so a migration that
                        // throws already has its cleanup in the list.
                        cleanups.add(PrefsMigrationCleaner(migration, null, 0))
                        extra = cleanups
                        primary = iterator
                        // The current migration and data are dropped from the frame during
                        // migrate, since resuming at label 2 needs only the iterator and the list.
                        secondary = null
                        state = null
                        label = 2
                        // Migration gets the SharedPreferences and key set wrapped in SharedPreferencesView plus the
                        // current data, and its output feeds the next migration.
                        data = migration.policy.migrate(SharedPreferencesView(migration.prefsHolder.value, migration.keys), data, this)
                        if (data === suspended) {
                            return suspended
                        }
                    }
                    if (!iterator.hasNext()) {
                        break
                    }
                    migration = iterator.next() as PreferenceKeyChecker
                    extra = cleanups
                    primary = iterator
                    secondary = migration
                    state = data
                    label = 1
                    shouldMigrate = migration.shouldMigrate(data, this)
                    if (shouldMigrate === suspended) {
                        return suspended
                    }
                }
                return data
            }
            else -> {
                val scope = state as CoroutineScope?
                val currentLabel = label
                val outcome: Any?
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    throwOnFailure(raw)
                    // On resume, the Result handed back by withContext is unwrapped before the
                    // handling below rewraps it.
                    outcome = (raw as Result<Any?>).value
                } else {
                    throwOnFailure(raw)
                    // scope!! throws NullPointerException when the body was invoked without a
                    // scope.
                    val context: CoroutineContext = scope!!.coroutineContext
                    val task = UriTransferTask(
                        primary as Uri?,
                        secondary as ContentResolver?,
                        extra as String?,
                        input as String?,
                        output as Uri?,
                        null
                    )
                    // The scope is released before the context switch. The task receives its
                    // inputs directly and has no completion of its own.
                    state = null
                    label = 1
                    outcome = Coroutines.withContext(context, task, this)
                    if (outcome === suspended) {
                        return suspended
                    }
                }
                var result: Any? = outcome
                // A failed outcome is rewrapped as a failed Result of the error;
                // success is boxed as a Result too.
                val error = Result.exceptionOrNull(result)
                if (error != null) {
                    result = Result.failure<Any?>(error)
                }
                return if (error == null) Result.success(result) else result
            }
        }
    }

    /**
     * Mode 0 constructor: the mode is fixed by which constructor runs.
     */
    constructor(migrations: List<*>?, cleanups: ArrayList<*>?, completion: Continuation<Any?>?) : super(2, completion) {
        mode = 0
        input = migrations
        output = cleanups
    }
}
