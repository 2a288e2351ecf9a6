/*
 * Adapts one target object to several callback interfaces. Each override casts target to the type
 * it needs, so on a given instance only the callbacks that match the target's type can be used.
 * The callbacks cover a drag-handle click, a picked Uri sent to the view model as a UriResolveJob,
 * corner sizes rescaled to a RectF, an icon tooltip, a forwarded fragment result and two ways of
 * applying insets.
 */
package unnamed

import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.internal.CheckableImageButton
import com.calmezo.tom.exiferaser.imageSavePathSelection.ui.ImageSavePathSelectionFragment
import kotlin.math.min

class MultiCallbackAdapter(
  val kind: Int,
  val target: Any?
) : ViewCommand, ResultCallback, MeasureTransform, IconAction, FragmentResultSink, InsetsListener {

  override fun perform(view: View): Boolean {
    val handle = target as BottomSheetDragHandleView
    return handle.expandOrCollapseBottomSheetIfPossible()
  }

  override fun onResult(value: Any?) {
    val fragment = target as ImageSavePathSelectionFragment
    val uri = value as Uri?
    val viewModel = fragment.viewModel
    viewModel.dispatch(UriResolveJob(uri, viewModel, null, 1))
  }

  override fun transform(size: CornerMeasure): CornerMeasure {
    val bounds = target as RectF
    if (size is RelativeMeasure) {
      return size
    }
    // An absolute size becomes a fraction of the shorter side: for example, a size of 20 in a 100
    // by 40 rect gives 20 / 40 = 0.5.
    return RelativeMeasure(size.sizeIn(bounds) / min(bounds.width(), bounds.height()))
  }

  override fun execute() {
    val button: CheckableImageButton = (target as IconHolder).iconButton
    ViewCompatHelper.setTooltip(button, button.contentDescription)
  }

  override fun forwardResult(bundle: Bundle, key: String) {
    (target as Function2<Any?, Any?, Any?>).invoke(key, bundle)
  }

  override fun onApplyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    when (kind) {
      // Only the left and right insets become the container's margins, and the insets are returned
      // unchanged.
      2 -> {
        val binding = target as ActivityBinding
        val bars = insets.getInsets(647)
        val container: View = binding.container
        val params = container.layoutParams as FrameLayout.LayoutParams
        params.leftMargin = bars.left
        params.rightMargin = bars.right
        container.layoutParams = params
        return insets
      }
      else -> {
        val dispatcher = target as InsetsDispatcher
        val listeners = dispatcher.listeners
        val current = InsetValues.combine(insets.getInsets(519), insets.getInsets(64))
        val persistent = InsetValues.combine(insets.getInsetsIgnoringVisibility(519), insets.getInsetsIgnoringVisibility(64))
        // Only notify the listeners when the insets changed
        if (current != dispatcher.currentInsets || persistent != dispatcher.currentPersistentInsets) {
          dispatcher.currentInsets = current
          dispatcher.currentPersistentInsets = persistent
          // Listeners are walked from last to first, and each receives both inset values before
          // its update runs.
          for (i in listeners.size - 1 downTo 0) {
            val entry = listeners[i]
            entry.insets = current
            entry.persistentInsets = persistent
            entry.update()
          }
        }
        return insets
      }
    }
  }
}
