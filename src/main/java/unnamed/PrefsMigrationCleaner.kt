/*
 * Performs the cleanup registered for a migration. Mode 0 removes the checker's migrated keys from
 * its SharedPreferences, or every entry when the key set is null, and commits synchronously. It
 * then deletes the preferences file when nothing is left in it and empties the key set. Mode 1
 * only awaits DataMigration.cleanUp. invokeRaw always builds a fresh instance with the same target
 * cast to the type its mode expects, so a target of the wrong type fails there with a
 * ClassCastException.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * One-shot coroutine body: mode 0 removes migrated SharedPreferences keys for a PreferenceKeyChecker, mode 1 runs
 * the DataMigration cleanup.
 */
class PrefsMigrationCleaner(
    @JvmField val target: Any?,
    completion: Continuation<Any?>?,
    @JvmField val mode: Int
) : StateMachineLambda(1, completion), RawSuspendFunction1 {
    /**
     * 0 before the work and 1 after it; any other value on resume is rejected.
     */
    @JvmField
    var label: Int = 0

    override fun invokeRaw(continuation: Any?): Any? {
        val target = this.target
        val completion = continuation as Continuation<Any?>
        when (mode) {
            0 -> return PrefsMigrationCleaner(target as PreferenceKeyChecker, completion, 0).doResume(Unit)
            else -> return PrefsMigrationCleaner(target as DataMigration, completion, 1).doResume(Unit)
        }
    }

    override fun doResume(raw: Any?): Any? {
        val target = this.target
        val suspended: Any? = COROUTINE_SUSPENDED
        when (mode) {
            0 -> {
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    throwOnFailure(raw)
                } else {
                    throwOnFailure(raw)
                    val migration = target as PreferenceKeyChecker
                    // Label is set before work, but nothing in mode 0 suspends, so Unit is always
                    // returned.
                    label = 1
                    val editor = migration.prefsHolder.value.edit()
                    val keys = migration.keys
                    // A null key set means the checker covers the whole file, so every entry is
                    // cleared.
                    if (keys == null) {
                        editor.clear()
                    } else {
                        val iterator = keys.iterator()
                        while (iterator.hasNext()) {
                            editor.remove(iterator.next())
                        }
                    }
                    // commit is synchronous; on failure Errors.ioException is called and null is returned, keys
                    // are left and the file is not deleted.
                    if (!editor.commit()) {
                        Errors.ioException("Unable to delete migrated keys from SharedPreferences.")
                        return null
                    }
                    // The file is deleted only when no entries remain, so keys this migration did
                    // not own keep it alive. With no context, nothing is deleted.
                    if (migration.prefsHolder.value.all.isEmpty()) {
                        val context: Context? = migration.context
                        context?.deleteSharedPreferences(migration.prefsName)
                    }
                    // Emptying the set afterwards means a repeat run iterates no keys and removes
                    // nothing.
                    keys?.clear()
                    if (Unit === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            else -> {
                var result = raw
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel == 1) {
                        throwOnFailure(raw)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    throwOnFailure(raw)
                    val cleanup = target as DataMigration
                    label = 1
                    // Whatever cleanUp returns, a value or the suspension marker, is passed back
                    // as is.
                    result = cleanup.cleanUp(this)
                    if (result === suspended) {
                        result = suspended
                    }
                }
                return result
            }
        }
    }
}
