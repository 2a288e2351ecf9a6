package unnamed

import android.content.Context
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.calmezo.tom.exiferaser.R
import com.google.android.material.internal.CheckableImageButton
import kotlin.math.min

// Widget callbacks that MultiCallbackAdapter and Runner take on, and the pieces they work on.

/** An accessibility command on a view; true if it acted. */
interface ViewCommand {
    fun perform(view: View): Boolean
}

/** Maps a corner size to another one. */
interface MeasureTransform {
    fun transform(size: CornerMeasure): CornerMeasure
}

/** A UI action posted for later. */
interface IconAction {
    fun execute()
}

interface InsetsListener : OnApplyWindowInsetsListener {
    fun onApplyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat

    /**
     * Bridges the androidx callback to onApplyInsets, so implementers write only that one method.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat = onApplyInsets(v, insets)
}

/** The target of a rotary-encoder fling. */
interface FlingTarget {
    fun getVerticalScrollFactor(): Float
    fun fling(velocityY: Float): Boolean
    fun stopScroll()
}

/** The accessibility "dismiss" action. */
interface DismissCommand {
    fun dismissView(child: View): Boolean
}

/** Told how a row's image load ended: [onLoadFailed] on failure, [onLoadSucceeded] on success. */
interface ImageLoadListener {
    fun onLoadFailed()
    fun onLoadSucceeded()
}

/** Reports of a baseline-profile install; result codes are ProfileInstaller's RESULT_* values. */
interface InstallDiagnostics {
    fun logCompressedDiagnostic()
    fun reportResult(code: Int, value: Any?)
}

/** A corner size in pixels for the given bounds. */
fun interface CornerMeasure {
    fun sizeIn(bounds: RectF): Float
}

/** A corner size as a fraction of the bounds' shorter side. */
class RelativeMeasure(val fraction: Float) : CornerMeasure {
    /**
     * For example, fraction 0.5 in bounds 200 by 100 gives 0.5 × 100 = 50 pixels.
     */
    override fun sizeIn(bounds: RectF): Float = fraction * min(bounds.width(), bounds.height())
}

/** Holds a field's (end) icon button. */
class IconHolder(val iconButton: CheckableImageButton)

object ViewCompatHelper {
    fun setTooltip(view: View, text: CharSequence?) {
        // View.setTooltipText exists from API 26 on, so callers must be on API 26 or later.
        view.tooltipText = text
    }
}

object InsetValues {
    // The larger value per side: tappable insets overlap the bars, so a sum would count twice.
    fun combine(a: Insets, b: Insets): Insets = Insets.max(a, b)
}

/** Hands insets on to its listeners and remembers the last ones it sent. */
class InsetsDispatcher {
    val listeners = ArrayList<InsetsListenerEntry>()
    /**
     * Both values are NONE until the first insets are sent.
     */
    var currentInsets: Insets = Insets.NONE
    var currentPersistentInsets: Insets = Insets.NONE
}

/** Gets both inset values, then applies them in [update]. */
abstract class InsetsListenerEntry {
    var insets: Insets = Insets.NONE
    var persistentInsets: Insets = Insets.NONE

    abstract fun update()
}

/**
 * NestedScrollView keeps this private: the height of a list item, in pixels, from the theme's
 * android:listPreferredItemHeight.
 */
val NestedScrollView.verticalScrollFactorCompat: Float
    get() {
        val value = TypedValue()
        // With resolveRefs true, a theme attribute that points at another resource resolves to the
        // final dimension.
        context.theme.resolveAttribute(android.R.attr.listPreferredItemHeight, value, true)
        // Converts to pixels. For example, 64dp at a density of 2 gives 128.
        return value.getDimension(resources.displayMetrics)
    }

/** Hand-written binding of a row that shows one processed image. */
class ImageRowBinding(val root: View, val image: ImageView)

/** A row of the details list; [fragment] is the list screen. */
class ImageViewHolder(val itemBinding: ImageRowBinding, val fragment: BaseFragment<*>) :
    RecyclerView.ViewHolder(itemBinding.root)

/** Hand-written binding of the details screen, whose list has a LinearLayoutManager. */
class DetailsBinding(val root: View, val recyclerView: RecyclerView) {
    companion object {
        @JvmStatic
        fun bind(view: View): DetailsBinding {
            // A layout without recycler_view goes to Errors.nullPointer with the resource name of
            // the missing ID.
            val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
                ?: Errors.nullPointer("Missing required view with ID: " + view.resources.getResourceName(R.id.recycler_view))
            return DetailsBinding(view, recyclerView)
        }
    }
}

/** Asks its controller for a new layout pass. */
class ControllerHolder(val controller: Controller) {
    fun interface Controller {
        fun requestLayout()
    }
}

/** Holds the view whose soft keyboard is controlled from API 30 on. */
class ViewControllerImpl(val kind: Int, val value: Any?) {
    /**
     * Null until a view is set.
     */
    var view: View? = null
}

/** Kind 15, the only one: shows the soft keyboard for the view in [value]. */
class PostedAction(val kind: Int, val value: Any?) : Runnable {
    override fun run() {
        // kind is not checked. value must be a View, or the cast throws ClassCastException.
        val view = value as View
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags 0 pass neither SHOW_IMPLICIT nor SHOW_FORCED.
        imm.showSoftInput(view, 0)
    }
}
