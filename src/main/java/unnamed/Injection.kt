package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.LayoutInflater
import androidx.fragment.app.Fragment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The program's object graph, built once per application: the settings store and its
 * SaveSettings, the processing owner and the details repository.
 */
class FragmentComponent private constructor(@JvmField val app: Context) {
    val store = SingleProcessDataStore(
        File(app.filesDir, "datastore/settings.preferences_pb"),
        PrefsSerializer,
        CoroutineScope(Dispatchers.IO + SupervisorJob()),
        ProcessingOptions().apply { pendingTasks = listOf(PrefsMigrationTask(app)) },
    )
    val saveSettings = SaveSettings(app, Runner(27, store), Dispatchers.IO)
    val repository = SaveSettingsRepository(saveSettings, Config(app, Dispatchers.IO))
    val details = DetailsRepository()

    companion object {
        @Volatile
        private var graph: FragmentComponent? = null

        @JvmStatic
        fun of(context: Context): FragmentComponent {
            val app = context.applicationContext
            // Fast path without the lock; @Volatile makes a graph built on another thread visible
            // here.
            graph?.takeIf { it.app === app }?.let { return it }
            // Checked again under the lock, so two threads never each build a graph. A different
            // application context replaces the graph.
            return synchronized(this) { graph?.takeIf { it.app === app } ?: FragmentComponent(app).also { graph = it } }
        }
    }
}

interface GeneratedComponentHolder {
    fun generatedComponent(): Any
}

// Gives a fragment the program's graph.
class ComponentManager(private val fragment: Fragment) : GeneratedComponentHolder {
    /**
     * requireActivity throws when the fragment is not attached; every activity leads to the one
     * graph of its application.
     */
    override fun generatedComponent(): Any = FragmentComponent.of(fragment.requireActivity())

    companion object {
        // The activity under the context wrappers, or the innermost context.
        @JvmStatic
        fun unwrap(context: Context): Context {
            var current = context
            // Stops at the first Activity, or at a wrapper with no base context, so the walk never
            // ends on null.
            while (current !is Activity && current is ContextWrapper && current.baseContext != null) current = current.baseContext
            return current
        }
    }
}

// The context that a fragment's views are inflated with.
class InjectingContextWrapper(base: Context?, @JvmField val fragment: Fragment) : ContextWrapper(base) {
    constructor(inflater: LayoutInflater, fragment: Fragment) : this(inflater.context, fragment)
}
