package unnamed

import android.app.Activity
import android.content.*
import android.graphics.RectF
import android.os.*
import android.view.*
import android.view.inputmethod.InputMethodManager
import android.widget.*
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import androidx.core.widget.NestedScrollView
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.recyclerview.widget.*
import com.calmezo.tom.exiferaser.R
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.internal.CheckableImageButton
import java.io.IOException
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

private class ListScreen : BaseFragment<DetailsBinding>(0) {
    var started = 0
    override fun startPostponedEnterTransition() { started++ }
}

@RunWith(RobolectricTestRunner::class)
class WidgetCallbacksTest {
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val looper = shadowOf(Looper.getMainLooper())

    private fun laidOut(view: View) = view.apply { layout(0, 0, 200, 50) }

    @Test
    fun dismissMovesTheViewOutByItsWidth() {
        val behavior = SwipeDismissBehavior<View>().apply { swipeDirection = 1 }
        val ltr = laidOut(View(activity))
        assertTrue(Runner(0, behavior).dismissView(ltr))
        assertEquals(-200 to 0f, ltr.left to ltr.alpha)
        val dismissed = ArrayList<View>()
        behavior.listener = SwipeDismissBehavior.OnDismissListener { dismissed += it }
        val rtl = laidOut(object : View(activity) { override fun getLayoutDirection() = LAYOUT_DIRECTION_RTL })
        Runner(0, behavior).dismissView(rtl)
        assertEquals(200, rtl.left)
        assertEquals(listOf(rtl), dismissed)
        val stays = laidOut(View(activity))
        assertFalse(Runner(0, object : SwipeDismissBehavior<View>() { override fun canSwipeDismissView(view: View) = false }).dismissView(stays))
        assertEquals(0, stays.left)
    }

    @Test
    fun loadedLastRowStartsThePostponedTransition() {
        val screen = ListScreen()
        val list = RecyclerView(activity).apply { id = R.id.recycler_view; layoutManager = LinearLayoutManager(activity) }
        list.adapter = object : RecyclerView.Adapter<ImageViewHolder>() {
            override fun getItemCount() = 10
            override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {}
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                ShapeableImageView(activity, null).let { ImageViewHolder(ImageRowBinding(it, it), screen) }
                    .also { it.itemView.layoutParams = RecyclerView.LayoutParams(-1, 100) }
        }
        // Rows 0 to 2 fit.
        activity.setContentView(list, ViewGroup.LayoutParams(-1, 300))
        looper.idle()
        screen._binding = DetailsBinding.bind(list)
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position) as ImageViewHolder
        Runner(0, row(1)).onLoadSucceeded()
        assertEquals(0, screen.started)
        Runner(0, row(2)).onLoadSucceeded()
        Runner(0, row(2)).onLoadFailed()
        assertEquals(2, screen.started)
        assertEquals(ImageView.ScaleType.CENTER, row(2).itemBinding.image.scaleType)
    }

    @Test
    fun rotaryFlingScrollsUntilStopped() {
        val scroller = NestedScrollView(activity).apply { addView(View(activity).apply { minimumHeight = 9999 }) }
        activity.setContentView(scroller, ViewGroup.LayoutParams(-1, 300))
        looper.idle()
        val target = Runner(0, scroller)
        // Minus the theme's listPreferredItemHeight, 64dp at density 1.
        assertEquals(-64f, target.getVerticalScrollFactor(), 0f)
        assertFalse(target.fling(0f))
        assertTrue(target.fling(2000f))
        // Robolectric draws no frames: the test runs each frame's step.
        looper.idleFor(Duration.ofMillis(100))
        scroller.computeScroll()
        val y = scroller.scrollY
        assertTrue(y > 0)
        target.stopScroll()
        looper.idleFor(Duration.ofMillis(100))
        scroller.computeScroll()
        assertEquals(y, scroller.scrollY)
    }

    @Test
    fun focusRequestShowsTheKeyboardInAFocusedWindow() {
        val field = EditText(activity)
        activity.setContentView(field)
        val keyboard = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        Runner(24, field).requestFocusIfNeeded()
        looper.idle()
        assertTrue(field.isFocused)
        assertFalse(keyboard.isSoftInputVisible)
        controller.windowFocusChanged(true)
        Runner(24, field).requestFocusIfNeeded()
        looper.idle()
        assertTrue(keyboard.isSoftInputVisible)
    }

    @Test
    fun installResultIsLoggedAndHandedBack() {
        val error = IOException()
        val codes = ArrayList<Int>()
        val receiver = object : ProfileInstallReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                Runner(0, this).reportResult(1, null)
                codes += resultCode
                Runner(0, this).reportResult(7, error)
                codes += resultCode
            }
        }
        activity.registerReceiver(receiver, IntentFilter("install"), Context.RECEIVER_NOT_EXPORTED)
        activity.sendOrderedBroadcast(Intent("install").setPackage(activity.packageName), null)
        looper.idle()
        assertEquals(listOf(1, 7), codes)
        // Debug (3) for success, error (6) with the throwable for an I/O failure.
        val logs = ShadowLog.getLogsForTag("ProfileInstaller").map { "${it.type} ${it.msg} ${it.throwable}" }
        assertEquals(listOf("3 RESULT_INSTALL_SUCCESS null", "6 RESULT_IO_EXCEPTION $error"), logs)
    }

    @Test
    fun dragHandleCornersAndTooltip() {
        val handle = BottomSheetDragHandleView(activity, null)
        assertFalse(MultiCallbackAdapter(0, handle).perform(handle))
        handle.setOnClickListener {}
        assertTrue(MultiCallbackAdapter(0, handle).perform(handle))
        // 30 px of 200 x 100 bounds is 0.3 of the shorter side; a relative size stays as it is.
        val corners = MultiCallbackAdapter(0, RectF(0f, 0f, 200f, 100f))
        val relative = corners.transform { 30f } as RelativeMeasure
        assertEquals(0.3f, relative.fraction, 1e-6f)
        assertSame(relative, corners.transform(relative))
        val button = CheckableImageButton(activity, null).apply { contentDescription = "Clear" }
        MultiCallbackAdapter(0, IconHolder(button)).execute()
        assertEquals("Clear", button.tooltipText)
    }

    @Test
    fun insetsReachTheListenersOncePerChange() {
        val dispatcher = InsetsDispatcher()
        val seen = ArrayList<String>()
        for (i in 0..1) dispatcher.listeners += object : InsetsListenerEntry() {
            override fun update() { seen += "$i $insets $persistentInsets" }
        }
        // The tappable area overlaps the status bar at the top, which counts once.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(Type.tappableElement(), Insets.of(0, 24, 0, 48))
            .setInsetsIgnoringVisibility(Type.tappableElement(), Insets.of(0, 24, 0, 60))
            .build()
        val adapter = MultiCallbackAdapter(1, dispatcher)
        assertSame(insets, adapter.onApplyWindowInsets(View(activity), insets))
        val both = "${Insets.of(0, 24, 0, 48)} ${Insets.of(0, 24, 0, 60)}"
        assertEquals(listOf("1 $both", "0 $both"), seen)
        adapter.onApplyWindowInsets(View(activity), insets)
        assertEquals(2, seen.size)
    }
}
