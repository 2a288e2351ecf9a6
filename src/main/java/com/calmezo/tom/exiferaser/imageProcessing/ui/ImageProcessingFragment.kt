/*
 * Shows the outcome of processing one image. Window width picks the image and text sizes. Two
 * coroutines then mirror the view model: one turns its state into progress or a finished summary,
 * the other turns share effects into a chooser. Both start in onViewCreated after the binding is
 * stored and collect only while the view lifecycle is started. Share and details stay disabled
 * until progress reaches 100.
 */
package com.calmezo.tom.exiferaser.imageProcessing.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.os.bundleOf
import androidx.core.view.updatePadding
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.transition.MaterialElevationScale
import com.google.android.material.transition.MaterialSharedAxis
import com.calmezo.tom.exiferaser.R
import com.calmezo.tom.exiferaser.databinding.FragmentImageProcessingBinding
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import unnamed.BaseFragment
import unnamed.DISPLAY_NAME
import unnamed.FinishedSingleState
import unnamed.ImageProcessingViewModel
import unnamed.ViewModelHolder
import unnamed.setupToolbar
import unnamed.whileStarted

@AndroidEntryPoint
class ImageProcessingFragment : BaseFragment<FragmentImageProcessingBinding>(R.layout.fragment_image_processing) {

	val viewModel: ImageProcessingViewModel by viewModels()

	/**
	 * Registered as a property initializer, so it exists before the fragment is created, as the
	 * Activity Result API requires; the callback ignores any content returned.
	 */
	val resultLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
		exitTransition = MaterialElevationScale(false)
		returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
		reenterTransition = MaterialElevationScale(true)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val binding = FragmentImageProcessingBinding.bind(view)
		// observeState reads this stored binding and skips emissions once it is null.
		_binding = binding

		setupToolbar(binding.appbarSmallAction.toolbar, R.string.summary)

		// image size and text sizes follow the window size class
		if (isWidthAtLeast(840)) {
			// Width and height are changed in place and then reassigned so the view requests a
			// new layout.
			val layoutParams = binding.image.layoutParams
			layoutParams.height = resources.getDimension(R.dimen.icon_expanded).toInt()
			layoutParams.width = resources.getDimension(R.dimen.icon_expanded).toInt()
			binding.image.layoutParams = layoutParams

			binding.heading.setTextAppearance(R.style.TextAppearance_Material3_HeadlineLarge)
			binding.subheading.setTextAppearance(R.style.TextAppearance_Material3_BodyLarge)

		} else if (isWidthAtLeast(600)) {
			// A 700-wide window fails the 840 check but passes 600, so it gets the medium icon and
			// medium text styles; anything under 600 falls to compact.
			val layoutParams = binding.image.layoutParams
			layoutParams.height = resources.getDimension(R.dimen.icon_medium).toInt()
			layoutParams.width = resources.getDimension(R.dimen.icon_medium).toInt()
			binding.image.layoutParams = layoutParams

			binding.heading.setTextAppearance(R.style.TextAppearance_Material3_HeadlineMedium)
			binding.subheading.setTextAppearance(R.style.TextAppearance_Material3_BodyMedium)

		} else {

			val layoutParams = binding.image.layoutParams
			layoutParams.height = resources.getDimension(R.dimen.icon_compact).toInt()
			layoutParams.width = resources.getDimension(R.dimen.icon_compact).toInt()
			binding.image.layoutParams = layoutParams

			binding.heading.setTextAppearance(R.style.TextAppearance_Material3_HeadlineSmall)
			binding.subheading.setTextAppearance(R.style.TextAppearance_Material3_BodySmall)


		}

		// keep the content clear of the system bars
		ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
			val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
			// Only left, right and bottom are padded, so the top inset is not applied to this
			// view. Returning the insets unchanged leaves them available to child views.
			view.updatePadding(left = systemBars.left, right = systemBars.right, bottom = systemBars.bottom)
			insets
		}

		// fragment listeners
		binding.appbarSmallAction.share.setOnClickListener { onShareClicked() }
		binding.details.setOnClickListener { onDetailsClicked() }

		// Each collect suspends until its scope ends, so state and effects need separate
		// coroutines to be observed at the same time.
		lifecycleScope.launch { observeState() }
		lifecycleScope.launch { observeResults() }
	}

	private fun onShareClicked() {
		viewModel.share()
	}

	private fun onDetailsClicked() {
		// Any state other than FinishedSingleState makes the tap do nothing. The button is
		// normally disabled until then.
		val finished = viewModel.state.value as? FinishedSingleState ?: return
		val dialog = ViewModelHolder()
		dialog.arguments = bundleOf(DISPLAY_NAME to finished.imageProcessingSummary.name)
		dialog.show(childFragmentManager, "details")
	}

	// The summary once the image is done, its progress until then.
	private suspend fun observeState() {
		viewLifecycleOwner.whileStarted {
			viewModel.state.collect { state ->
				val binding = binding ?: return@collect
				val finished = state as? FinishedSingleState
				// A FinishedSingleState at progress 40 is not done and shows "40 %". Any other
				// state type shows "0 %".
				val done = finished != null && finished.progress >= 100
				if (done) {
					val summary = finished!!.imageProcessingSummary
					// When usePrimary is true the heading reads not saved, the default image stays
					// and sharing remains disabled.
					binding.heading.setText(if (summary.usePrimary) R.string.image_not_saved else R.string.image_saved)
					binding.subheading.text = summary.name
					if (!summary.usePrimary) viewModel.thumbnail(summary.uri)?.let(binding.image::setImageBitmap)
				} else {
					binding.heading.setText(R.string.processing)
					binding.subheading.text = "${finished?.progress ?: 0} %"
				}
				// Because of the short-circuit, done being true means finished is non-null before
				// the !! is evaluated.
				binding.appbarSmallAction.share.isEnabled = done && !finished!!.imageProcessingSummary.usePrimary
				binding.details.isEnabled = done
			}
		}
	}

	// A share intent opens the system's chooser.
	private suspend fun observeResults() {
		viewLifecycleOwner.whileStarted {
			// Only Intent effects are handled; any other effect type is ignored.
			viewModel.effects.collect { effect ->
				if (effect is Intent) startActivity(Intent.createChooser(effect, getString(R.string.share)))
			}
		}
	}

}
