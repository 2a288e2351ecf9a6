package unnamed

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.behavior.SwipeDismissBehavior
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SwipeDismissRunnableTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = View(activity)
    private val dismissed = ArrayList<View>()
    private val behavior = SwipeDismissBehavior<View>().also { it.b = SwipeDismissBehavior.OnDismissListener { v -> dismissed += v } }

    @Test
    fun dismissesOnlyWhenAsked() {
        SwipeDismissRunnable(behavior, view, false).run()
        assertEquals(0, dismissed.size)
        SwipeDismissRunnable(behavior, view, true).run()
        assertEquals(listOf(view), dismissed)
    }

    @Test
    fun repostsWhileTheViewSettles() {
        activity.setContentView(FrameLayout(activity).apply { addView(view, 100, 100) })
        shadowOf(Looper.getMainLooper()).idle()
        behavior.a = SwipeDismissBehavior.Settler(view, 300)
        SwipeDismissRunnable(behavior, view, true).run()
        // The first frame finds the view still moving, so the runnable waits for the next one.
        assertEquals(0, dismissed.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(300, view.left)
        assertEquals(listOf(view), dismissed)
    }
}
