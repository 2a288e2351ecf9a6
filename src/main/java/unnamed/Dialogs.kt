package unnamed

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Plain holder that DialogBuilder.create reads; every field but context may stay null.
 */
class DialogParams(@JvmField val context: Context) {
    @JvmField var view: View? = null
    @JvmField var positiveButtonText: CharSequence? = null
    @JvmField var positiveButtonListener: DialogInterface.OnClickListener? = null
}

// Builds an alert dialog from its params.
class DialogBuilder(context: Context) {
    @JvmField
    val params = DialogParams(context)

    /**
     * Reads params only when called, so set them before create.
     */
    fun create(): AlertDialog = AlertDialog.Builder(params.context)
        .setView(params.view)
        .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
        .create()
}

// Kind 1 has nothing to do once the dialog shows.
class DialogShowListener(private val target: Any?, private val kind: Int) : DialogInterface.OnShowListener {
    /**
     * Does nothing for any kind or target.
     */
    override fun onShow(dialog: DialogInterface?) = Unit
}

object ViewBindingUtils {
    @JvmStatic
    fun <T : View> findChildViewById(root: View, id: Int): T? = root.findViewById(id)

    @JvmStatic
    fun checkState(condition: Boolean, message: String) = check(condition) { message }
}

// The pieces of a fragment's view-model lookup: kind 2 gives the fragment, kind 3 the owner that
// the given producer makes.
class OwnerLambda(private val kind: Int, private val target: Any) : () -> Any? {
    /**
     * Any kind but 2 casts target to a producer, so a non-function target throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = if (kind == 2) target else (target as () -> Any?)()
}

// Kind 0 gives the owner's store, kind 1 its creation extras.
class StoreLambda(private val owner: Lazy<*>, private val kind: Int) : () -> Any {
    override fun invoke(): Any {
        val value = owner.value
        // Kind 0 needs a ViewModelStoreOwner or throws; any other kind falls back to
        // CreationExtras.Empty.
        if (kind == 0) return (value as ViewModelStoreOwner).viewModelStore
        return (value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}

// The owner's factory, or the fragment's own.
class CreationLambda(private val fragment: Fragment, private val owner: Lazy<*>, private val kind: Int) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        (owner.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory ?: fragment.defaultViewModelProviderFactory
}

