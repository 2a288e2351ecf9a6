package unnamed

import android.text.Editable
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextInputWatcherTest {
    private val context = RuntimeEnvironment.getApplication()
    private val calls = ArrayList<String>()
    private val layout = object : TextInputLayout(context, null) {
        override fun w(animate: Boolean, force: Boolean) { calls += "w($animate, $force)" }
        override fun p(text: Editable?) { calls += "p" }
        override fun x(text: Editable?) { calls += "x" }
    }
    private var lines = 3
    private val field = object : EditText(context) {
        override fun getLineCount() = lines
    }

    @Test
    fun refreshesTheLayoutAndShrinksOnlyWhenLinesDrop() {
        layout.w0 = 48
        layout.n = true
        field.minimumHeight = 120
        field.addTextChangedListener(TextInputWatcher(layout, field))
        lines = 1
        field.setText("a")
        assertEquals(listOf("w(true, false)", "p"), calls)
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
        layout.n = false
        layout.v = true
        layout.D0 = true
        field.setText("")
        assertEquals(listOf("w(false, false)", "x"), calls)
    }
}
