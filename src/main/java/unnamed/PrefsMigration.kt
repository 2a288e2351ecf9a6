package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// The migration of the app's SharedPreferences into the settings store.
typealias d61 = PreferenceKeyChecker

fun d61.a(data: Any?, cont: Continuation<Any?>): Any? = callSuspending(cont) { hasStoredKeys(data) }
val d61.b: PreferencePolicy get() = policy
val d61.c: Context get() = context
val d61.d: String get() = prefsName
val d61.e_2: Lazy<SharedPreferences> get() = prefsHolder
val d61.f: LinkedHashSet<String>? get() = keys

// Decides whether the migration runs for the current data.
fun interface Wrapper {
    fun check(data: Any?): Boolean
}

object PreferenceKeys {
    // Every stored preference is migrated.
    @JvmField
    val ALL: Set<String> = LinkedHashSet()
}

class PrefsFactory(private val context: Context, private val name: String) : () -> SharedPreferences {
    override fun invoke(): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
}

// The preferences that a migration may read: all of them when keys is null.
class h61(private val prefs: SharedPreferences, private val keys: Set<String>?) {
    fun getAll(): Map<String, Any?> = prefs.all.filterKeys { keys == null || it in keys }
}

// Copies the preferences that the data does not hold yet into a new frozen map.
class PreferencePolicy {
    fun c(prefs: h61, data: Any?, cont: Continuation<Any?>): Any? {
        val current = data as PreferenceMap
        val names = current.asMap().keys.map { it.name }
        val copy = LinkedHashMap(current.asMap())
        for ((name, value) in prefs.getAll()) {
            if (name !in names) copy[PreferenceKey<Any?>(name)] = value
        }
        return PreferenceMap(copy, true)
    }
}

// A cleanup that another kind of migration would run; this app has none.
interface nm {
    fun i(cont: Continuation<Any?>): Any?
}

// The store's init task: migrates the default SharedPreferences, then runs each migration's
// cleanup, and fails with the first cleanup failure after all have run.
class PrefsMigrationTask(private val context: Context) : suspend (DataStoreUpdate) -> Unit {
    override suspend fun invoke(api: DataStoreUpdate) {
        val migration = PreferenceKeyChecker(context, context.packageName + "_preferences", PreferenceKeys.ALL, { true }, PreferencePolicy())
        val cleanups = ArrayList<Any?>()
        api.updateData(MigrationRunner(listOf(migration), cleanups, null) as suspend (Any?) -> Any?)
        var failure: Throwable? = null
        for (cleanup in cleanups) {
            try {
                suspendCoroutineUninterceptedOrReturn<Any?> { (cleanup as PrefsMigrationCleaner).i(it) }
            } catch (e: Throwable) {
                if (failure == null) failure = e else failure.addSuppressed(e)
            }
        }
        if (failure != null) throw failure
    }
}
