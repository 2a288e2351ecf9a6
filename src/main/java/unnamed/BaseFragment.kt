package unnamed

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/** A screen whose view binding [B] lives as long as its view. */
abstract class BaseFragment<B>(layoutId: Int) : Fragment(layoutId) {
    // Subclasses set it in onViewCreated.
    var _binding: B? = null

    val binding: B?
        get() = _binding

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super, so no view is held past the view's life; binding reads null until
        // the next onViewCreated.
        _binding = null
    }

    // View models come from the program's graph.
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = createHiltFactory(this, super.defaultViewModelProviderFactory)

    /**
     * screenWidthDp is the current width in dp, so the answer can change with rotation or window
     * size.
     */
    fun isWidthAtLeast(dp: Int): Boolean = resources.configuration.screenWidthDp >= dp
}
