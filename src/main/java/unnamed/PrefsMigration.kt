package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// The migration of the app's SharedPreferences into the settings store.
fun PreferenceKeyChecker.shouldMigrate(data: Any?, cont: Continuation<Any?>): Any? = callSuspending(cont) { hasStoredKeys(data) }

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
    /**
     * MODE_PRIVATE keeps the file readable by this app only; the file is looked up again on every
     * call.
     */
    override fun invoke(): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
}

// The preferences that a migration may read: all of them when keys is null.
class SharedPreferencesView(private val prefs: SharedPreferences, private val keys: Set<String>?) {
    fun getAll(): Map<String, Any?> = prefs.all.filterKeys { keys == null || it in keys }
}

// Copies the preferences that the data does not hold yet into a new frozen map.
class PreferencePolicy {
    fun migrate(prefs: SharedPreferencesView, data: Any?, cont: Continuation<Any?>): Any? {
        val current = data as PreferenceMap
        // Keys are compared by name, so a preference whose name the data already holds is skipped
        // rather than overwritten.
        val names = current.asMap().keys.map { it.name }
        // The data passed in is left as it is: new entries go into this copy only.
        val copy = LinkedHashMap(current.asMap())
        for ((name, value) in prefs.getAll()) {
            if (name !in names) copy[PreferenceKey<Any?>(name)] = value
        }
        return PreferenceMap(copy, true)
    }
}

// A cleanup that another kind of migration would run; this app has none.
interface DataMigration {
    fun cleanUp(cont: Continuation<Any?>): Any?
}

// The store's init task: migrates the default SharedPreferences, then runs each migration's
// cleanup, and fails with the first cleanup failure after all have run.
class PrefsMigrationTask(private val context: Context) : suspend (DataStoreUpdate) -> Unit {
    override suspend fun invoke(api: DataStoreUpdate) {
        // packageName plus "_preferences" is the name Android gives the default preferences file,
        // and { true } runs the migration whatever the data holds.
        val migration = PreferenceKeyChecker(context, context.packageName + "_preferences", PreferenceKeys.ALL, { true }, PreferencePolicy())
        val cleanups = ArrayList<Any?>()
        // The migration runs as one store update, and the cleanups below run only after updateData
        // has returned.
        api.updateData(MigrationRunner(listOf(migration), cleanups, null) as suspend (Any?) -> Any?)
        var failure: Throwable? = null
        for (cleanup in cleanups) {
            try {
                // An entry that is not a PrefsMigrationCleaner throws ClassCastException inside
                // the try, so it counts as one more cleanup failure.
                suspendCoroutineUninterceptedOrReturn<Any?> { (cleanup as PrefsMigrationCleaner).invokeRaw(it) }
            } catch (e: Throwable) {
                // Later failures are attached to the first one as suppressed, so no failure is
                // lost and the loop still reaches every cleanup.
                if (failure == null) failure = e else failure.addSuppressed(e)
            }
        }
        if (failure != null) throw failure
    }
}
