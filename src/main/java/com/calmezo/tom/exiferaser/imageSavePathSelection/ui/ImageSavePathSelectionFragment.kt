/*
 * Asks where the images in its URIS argument should be saved. Clicking select folder dispatches a
 * PermissionFlow to the view model, and use default dispatches a UriResolveJob. Two
 * ImageSavePathCoroutine instances run on the view's lifecycle scope. proceed sends the chosen
 * location back as the "save_path" result that ExifEraserActivity listens for.
 */
package com.calmezo.tom.exiferaser.imageSavePathSelection.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.calmezo.tom.exiferaser.R
import com.calmezo.tom.exiferaser.databinding.FragmentImageSavePathSelectionBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.BaseFragment
import unnamed.ImageSavePathCoroutine
import unnamed.ImageSavePathSelectionViewModel
import unnamed.MultiCallbackAdapter
import unnamed.PermissionFlow
import unnamed.SAVE_PATH
import unnamed.URIS
import unnamed.UriResolveJob
import unnamed.setupToolbar

/** Asks where the cleaned images go: a folder that the user picks, or the saved or default place. */
class ImageSavePathSelectionFragment :
    BaseFragment<FragmentImageSavePathSelectionBinding>(R.layout.fragment_image_save_path_selection) {

    val viewModel: ImageSavePathSelectionViewModel by viewModels()

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    val picker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree(), MultiCallbackAdapter(0, this))

    @Suppress("UNCHECKED_CAST")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentImageSavePathSelectionBinding.bind(view)
        // BaseFragment's onDestroyView clears this again.
        _binding = binding
        setupToolbar(binding.appbarSmallAction.toolbar, R.string.save_location)
        binding.appbarSmallAction.share.visibility = View.GONE
        binding.selectFolder.setOnClickListener { viewModel.dispatch(PermissionFlow(viewModel, 2)) }
        binding.useDefault.setOnClickListener { viewModel.dispatch(UriResolveJob(null, viewModel, null, 0)) }
        // Tied to the view lifecycle, so both coroutines are cancelled with the view and a fresh
        // pair starts for each new view.
        viewLifecycleOwner.lifecycleScope.launch(block = ImageSavePathCoroutine(this, null, 1) as suspend CoroutineScope.() -> Unit)
        viewLifecycleOwner.lifecycleScope.launch(block = ImageSavePathCoroutine(this, null, 3) as suspend CoroutineScope.() -> Unit)
    }

    fun proceed(savePath: Uri) {
        // requireArguments throws if the fragment has no arguments. The URI list goes back
        // unchanged, so the processing screen gets the same images.
        setFragmentResult("save_path", bundleOf(URIS to requireArguments().getParcelableArrayList<Uri>(URIS), SAVE_PATH to savePath))
    }
}
