/*
 * Drives LifecycleSupport.runWhileActive by hand, using a raw continuation and a
 * LifecycleRegistry. It checks that the block starts on each ON_START and is cancelled on each
 * ON_STOP. On ON_DESTROY the call completes with Unit and removes its single observer.
 */
package unnamed

import android.os.Looper.getMainLooper
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleSupportTest {
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this)
        override val lifecycle get() = registry
    }

    @Test
    fun runsTheBlockWhileStartedUntilDestroyed() {
        val owner = Owner()
        val registry = owner.registry
        registry.handleLifecycleEvent(Event.ON_CREATE)
        val log = ArrayList<String>()
        val block: suspend CoroutineScope.() -> Unit = {
            log += "run"
            try { awaitCancellation() } finally { log += "cancel" }
        }
        var outcome: Result<Any?>? = null
        // The continuation only records the outcome, so the test can see when runWhileActive
        // finishes.
        val cont = kotlin.coroutines.Continuation<Any?>(Dispatchers.Main) { outcome = it }
        @Suppress("UNCHECKED_CAST")
        val fn = block as Function2<Any?, Any?, Any?>
        // Runs the queued main-looper tasks, since the block is dispatched on Dispatchers.Main.
        val idle = { shadowOf(getMainLooper()).idle() }

        // While the owner is created but not started, the call suspends and the block does not
        // run.
        assertSame(COROUTINE_SUSPENDED, LifecycleSupport.runWhileActive(owner, fn, cont))
        idle()
        assertEquals(listOf<String>(), log)
        registry.handleLifecycleEvent(Event.ON_START); idle()
        assertEquals(listOf("run"), log)
        registry.handleLifecycleEvent(Event.ON_STOP); idle()
        assertEquals(listOf("run", "cancel"), log)
        registry.handleLifecycleEvent(Event.ON_START); idle()
        assertEquals(listOf("run", "cancel", "run"), log)
        // A restart reuses the one observer rather than adding another.
        assertEquals(1, registry.observerCount)
        registry.handleLifecycleEvent(Event.ON_STOP)
        registry.handleLifecycleEvent(Event.ON_DESTROY); idle()
        assertEquals(Result.success(Unit), outcome)
        assertEquals(0, registry.observerCount)
        // An owner already destroyed returns at once.
        assertSame(Unit, LifecycleSupport.runWhileActive(owner, fn, cont))
        assertEquals(0, registry.observerCount)
    }
}
