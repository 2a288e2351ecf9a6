/*
 * Reports whether a named SharedPreferences file holds any of the given keys, or any entry at all
 * when PreferenceKeys.ALL was passed, after the gate accepts the receiver.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

class PreferenceKeyChecker(
    val context: Context,
    val prefsName: String,
    keys: Set<String>,
    val gate: Wrapper,
    val policy: PreferencePolicy,
) {
    /**
     * The file is opened only on the first read of prefsHolder.value, so calls the gate rejects
     * never open it.
     */
    val prefsHolder: Lazy<SharedPreferences> = lazy(PrefsFactory(context, prefsName))

    // null means any stored preference counts, otherwise only these keys are looked for
    val keys: LinkedHashSet<String>? = if (keys === PreferenceKeys.ALL) {
        // This is an identity check, so only the ALL instance itself maps to null; an equal but
        // distinct set is copied.
        null
    } else {
        LinkedHashSet(keys)
    }

    suspend fun hasStoredKeys(receiver: Any?): Boolean {
        if (!gate.check(receiver)) {
            return false
        }
        val prefs = prefsHolder.value
        val trackedKeys = keys
        if (trackedKeys == null) {
            return prefs.all.isNotEmpty()
        }
        if (trackedKeys.isEmpty()) {
            return false
        }
        // Keys are tried in insertion order, and the first one present ends the scan with true.
        trackedKeys.forEach { key ->
            if (prefs.contains(key)) {
                return true
            }
        }
        return false
    }
}
