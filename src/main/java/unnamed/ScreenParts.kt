/*
 * These are small helpers for the activity's screens. Two interfaces turn androidx result
 * callbacks into a single abstract method each. The binding inflates the activity layout, and a
 * Fragment extension sets up a toolbar that goes back.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.Toolbar
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentResultListener
import com.calmezo.tom.exiferaser.R


interface ResultCallback : ActivityResultCallback<Uri?> {
    fun onResult(value: Any?)

    override fun onActivityResult(result: Uri?) = onResult(result)
}

interface FragmentResultSink : FragmentResultListener {
    fun forwardResult(bundle: Bundle, key: String)

    /**
     * The bundle is passed first and the request key second, the reverse of the framework's order.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) = forwardResult(result, requestKey)
}

object ResourceLoader {
    @JvmStatic
    fun loadDrawable(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)
}

// The activity's views: a frame holding the fragment container.
class ActivityBinding(@JvmField val root: FrameLayout, @JvmField val container: FragmentContainerView) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityBinding {
            // The layout is inflated without a parent, so the caller must attach the root view
            // itself.
            val root = inflater.inflate(R.layout.activity, null, false) as FrameLayout
            return ActivityBinding(root, root.findViewById(R.id.container))
        }
    }
}

// Shows the screen's title, with a way back.
fun Fragment.setupToolbar(toolbar: Toolbar, titleRes: Int) {
    toolbar.setTitle(titleRes)
    toolbar.setNavigationIcon(android.R.drawable.ic_menu_revert)
    toolbar.setNavigationContentDescription(R.string.back)
    // Going back pops the parent fragment manager's back stack, which does nothing when the stack
    // is empty.
    toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
}
