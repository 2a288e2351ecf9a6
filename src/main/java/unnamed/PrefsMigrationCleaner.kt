package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * One-shot coroutine body: mode 0 removes migrated SharedPreferences keys for a d61, mode 1 runs
 * the nm cleanup.
 */
class PrefsMigrationCleaner(
    @JvmField val target: Any?,
    completion: Continuation<Any?>?,
    @JvmField val mode: Int
) : p91(1, completion), p30 {
    @JvmField
    var label: Int = 0

    override fun i(o: Any?): Any? {
        val unit = Unit
        val target = this.target
        val completion = o as Continuation<Any?>
        when (mode) {
            0 -> return PrefsMigrationCleaner(target as d61, completion, 0).n(unit)
            else -> return PrefsMigrationCleaner(target as nm, completion, 1).n(unit)
        }
    }

    override fun n(o: Any?): Any? {
        val target = this.target
        val suspended: Any? = COROUTINE_SUSPENDED
        when (mode) {
            0 -> {
                val currentLabel = label
                val unit = Unit
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        e.p("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    throwOnFailure(o)
                } else {
                    throwOnFailure(o)
                    val migration = target as d61
                    // Label is set before work, but nothing in mode 0 suspends, so unit is always
                    // returned.
                    label = 1
                    val editor = (migration.e_2.value as SharedPreferences).edit()
                    val keys = migration.f
                    // A null key set means every key was migrated, so the whole file is cleared.
                    if (keys == null) {
                        editor.clear()
                    } else {
                        val iterator = keys.iterator()
                        while (iterator.hasNext()) {
                            editor.remove(iterator.next() as String)
                        }
                    }
                    // commit is synchronous; on failure e.x is called and null is returned, keys
                    // are left and the file is not deleted.
                    if (!editor.commit()) {
                        e.x("Unable to delete migrated keys from SharedPreferences.")
                        return null
                    }
                    // The backing file is deleted only when no keys are left and a context is
                    // present.
                    if ((migration.e_2.value as SharedPreferences).all.isEmpty()) {
                        val context: Context? = migration.c
                        context?.deleteSharedPreferences(migration.d)
                    }
                    // Keys are forgotten only after a successful commit.
                    keys?.clear()
                    if (unit === suspended) {
                        return suspended
                    }
                }
                return unit
            }
            else -> {
                var result = o
                val currentLabel = label
                if (currentLabel != 0) {
                    if (currentLabel == 1) {
                        throwOnFailure(o)
                    } else {
                        e.p("call to 'resume' before 'invoke' with coroutine")
                        result = null
                    }
                } else {
                    throwOnFailure(o)
                    val cleanup = target as nm
                    label = 1
                    result = cleanup.i(this)
                    if (result === suspended) {
                        result = suspended
                    }
                }
                return result
            }
        }
    }
}
