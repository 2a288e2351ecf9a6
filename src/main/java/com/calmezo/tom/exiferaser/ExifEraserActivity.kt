/*
 * Takes the images shared in the launching intent and shows a save-location screen for them. When
 * that screen posts a "save_path" fragment result, it is replaced by the processing screen. The
 * result bundle becomes ImageProcessingFragment's arguments unchanged. The listener is registered
 * on every onCreate, but the first fragment is added only on a fresh start.
 */
package com.calmezo.tom.exiferaser

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.IntentCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import com.calmezo.tom.exiferaser.imageProcessing.ui.ImageProcessingFragment
import com.calmezo.tom.exiferaser.imageSavePathSelection.ui.ImageSavePathSelectionFragment
import unnamed.ActivityBinding
import unnamed.MultiCallbackAdapter
import unnamed.Runner
import unnamed.URIS

/**
 * The app's start: it takes the image(s) shared into it, asks where to save them, then shows the
 * processing summary.
 */
class ExifEraserActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Runner(0, this).applySplashTheme()
        super.onCreate(savedInstanceState)
        val binding = ActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, MultiCallbackAdapter(2, binding))

        // The chosen location starts the processing of the same images.
        val showProcessing = { _: Any?, result: Any? ->
            val fragment = ImageProcessingFragment().apply { arguments = result as Bundle }
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit()
        }
        // Registered with the activity as lifecycle owner, so a result arrives only while the
        // activity is started.
        supportFragmentManager.setFragmentResultListener("save_path", this, MultiCallbackAdapter(0, showProcessing))

        // After recreation the fragment manager restores the existing fragment, so adding one here
        // would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = ImageSavePathSelectionFragment().apply { arguments = bundleOf(URIS to sharedImages(intent)) }
            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
        }
    }

    // The images of a SEND or SEND_MULTIPLE, or the intent's data.
    private fun sharedImages(intent: Intent): ArrayList<Uri> = when (intent.action) {
        // A SEND with no stream extra gives an empty list, not a null element.
        Intent.ACTION_SEND -> arrayListOf(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)).filterNotNullTo(ArrayList())
        Intent.ACTION_SEND_MULTIPLE -> IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) ?: ArrayList()
        else -> listOfNotNull(intent.data).toCollection(ArrayList())
    }
}
