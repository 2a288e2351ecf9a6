/*
 * Implements SuspendInvoker with four behaviours chosen by kind. Kind 0 refreshes a
 * SingleProcessDataStore unless its cached state is already Final. Kind 1 sends each value into a
 * SharedState channel. Kind 2 stores the value in a ValueRef and ends the collection. Any other
 * kind renders a DetailsState into the host's view binding. Kind 1 keeps a frame because the other
 * branches either never suspend or pass their continuation straight through.
 */
package unnamed

import android.view.View
import android.widget.TextView
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class FlowEmitter(val kind: Int, val owner: Any?) : SuspendInvoker {
  override fun invoke(value: Any?, continuation: Continuation<Any?>): Any? {
    val suspended = COROUTINE_SUSPENDED
    when (kind) {
      0 -> {
        val store = owner as SingleProcessDataStore
        if (store.inMemoryCache.latestState() !is Final) {
          // The caller's continuation goes straight to refresh, so a suspension there resumes the
          // caller directly.
          val refreshed = SingleProcessDataStore.refresh(store, true, continuation)
          if (refreshed == suspended) return refreshed
        }
        return Unit
      }
      1 -> {
        val frame = if (continuation is ForwardingFrame && (continuation.label and Int.MIN_VALUE) != 0) {
          continuation.label -= Int.MIN_VALUE
          continuation
        } else {
          ForwardingFrame(this, continuation)
        }
        val result = frame.result
        if (frame.label != 0) {
          if (frame.label != 1) {
            Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          throwOnFailure(result)
        } else {
          throwOnFailure(result)
          val state = owner as SharedState
          // Null values are sent as a marker object
          val element = value ?: Coroutines.NULL_VALUE
          frame.label = 1
          if (state.channel.send(frame, element) == suspended) return suspended
        }
        return Unit
      }
      2 -> {
        (owner as ValueRef).value = value
        // Throwing right after the store ends the collection at the first value, with this emitter
        // as the exception's tag.
        throw AbortCollectException(this)
      }
      else -> {
        val state = value as DetailsState
        val host = owner as BindingHost
        val summary: TextView = host.binding!!.extension
        val text = state.text
        val flags = state.flags
        summary.text = text
        val summaryView: View = host.binding!!.extension
        // The extension view is hidden when the text is empty; each metadata row below is shown
        // only when its flag is set.
        summaryView.visibility = if (state.text.length > 0) View.VISIBLE else View.GONE
        host.binding!!.exif.visibility = if (flags.hasExif) View.VISIBLE else View.GONE
        host.binding!!.xmp.visibility = if (flags.hasXmp) View.VISIBLE else View.GONE
        host.binding!!.extendedXmp.visibility = if (flags.hasExtendedXmp) View.VISIBLE else View.GONE
        host.binding!!.iccp.visibility = if (flags.hasIccp) View.VISIBLE else View.GONE
        host.binding!!.photoshop.visibility = if (flags.hasPhotoshop) View.VISIBLE else View.GONE
        return Unit
      }
    }
  }
}
