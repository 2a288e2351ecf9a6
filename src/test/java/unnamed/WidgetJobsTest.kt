package unnamed

import android.app.Activity
import android.os.*
import android.text.Editable
import android.view.*
import android.widget.*
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

// SwipeDismissRunnable, TextInputWatcher and SavedState, each as its owner uses it.
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun swipeDismissFinishesAfterTheViewSettles() {
        val view = View(activity)
        val dismissed = ArrayList<View>()
        val behavior = SwipeDismissBehavior<View>().also { it.listener = SwipeDismissBehavior.OnDismissListener { v -> dismissed += v } }
        SwipeDismissRunnable(behavior, view, false).run()
        assertEquals(0, dismissed.size)
        SwipeDismissRunnable(behavior, view, true).run()
        assertEquals(listOf(view), dismissed)
        dismissed.clear()
        activity.setContentView(FrameLayout(activity).apply { addView(view, 100, 100) })
        shadowOf(Looper.getMainLooper()).idle()
        behavior.settler = SwipeDismissBehavior.Settler(view, 300)
        SwipeDismissRunnable(behavior, view, true).run()
        // Still moving after the first frame, so it waits for the next one.
        assertEquals(0, dismissed.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(300, view.left)
        assertEquals(listOf(view), dismissed)
    }

    @Test
    fun textFieldShrinksOnlyWhenLinesDrop() {
        val calls = ArrayList<String>()
        val layout = object : TextInputLayout(activity, null) {
            override fun updateLabelState(animate: Boolean, force: Boolean) { calls += "label($animate, $force)" }
            override fun updateCounter(text: Editable?) { calls += "counter" }
            override fun updatePlaceholderText(text: Editable?) { calls += "placeholder" }
        }
        var lines = 3
        val field = object : EditText(activity) { override fun getLineCount() = lines }
        layout.originalEditTextMinimumHeight = 48
        layout.counterEnabled = true
        field.minimumHeight = 120
        field.addTextChangedListener(TextInputWatcher(layout, field))
        lines = 1
        field.setText("a")
        assertEquals(listOf("label(true, false)", "counter"), calls)
        assertEquals(48, field.minimumHeight)
        // More lines leave the height alone but become the new baseline.
        field.minimumHeight = 120
        lines = 2
        field.setText("a\nb")
        assertEquals(120, field.minimumHeight)
        lines = 1
        field.setText("a")
        assertEquals(48, field.minimumHeight)
        calls.clear()
        layout.counterEnabled = false
        layout.placeholderEnabled = true
        layout.restoringSavedState = true
        field.setText("")
        assertEquals(listOf("label(false, false)", "placeholder"), calls)
    }

    @Test
    fun savedStateRoundTripsThroughItsCreator() {
        val parcel = Parcel.obtain()
        SavedState(AbsSavedState.EMPTY_STATE).apply { selectedIndex = 5; expanded = true }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val back = SavedState.CREATOR.createFromParcel(parcel)
        assertEquals(5, back.selectedIndex)
        assertTrue(back.expanded)
        // Any stored non-zero int reads as expanded.
        val raw = Parcel.obtain().apply { writeParcelable(null, 0); writeInt(2); writeInt(7); setDataPosition(0) }
        assertTrue(SavedState.CREATOR.createFromParcel(raw).expanded)
    }
}
