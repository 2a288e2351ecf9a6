/*
 * Drives the app's activity under Robolectric through AppDriver. A test shares an image in,
 * answers the folder picker, and waits on the main looper until saving finishes. The tests then
 * check the screen texts, the layout sizes for each window width, the share chooser, the details
 * sheet, and how the settings view model runs dispatched intents. Each instance writes a.jpg into
 * its own temp folder and uses an out folder inside it as the save target.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.calmezo.tom.exiferaser.ExifEraserActivity
import com.calmezo.tom.exiferaser.R
import com.calmezo.tom.exiferaser.imageProcessing.ui.ImageProcessingFragment
import com.calmezo.tom.exiferaser.imageSavePathSelection.ui.ImageSavePathSelectionFragment
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val dir = Files.createTempDirectory("screens").toFile()
    private val out = File(dir, "out").apply { mkdir() }

    /**
     * Returns null for a missing view, so the check fails by comparison instead of throwing.
     */
    private fun ExifEraserActivity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * The fragment in the container, which is the screen being shown.
     */
    private fun ExifEraserActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    // Shares a.jpg into the app and picks the folder (or cancels the picker).
    private fun shareAndPick(folder: File?): ExifEraserActivity {
        AppDriver.registerDocuments()
        // The activity is started as if a.jpg had been shared into it.
        val activity = AppDriver.share(AppDriver.documentUri(File(dir, "a.jpg").apply { writeBytes(AppDriver.jpeg) })).get()
        activity.findViewById<View>(R.id.select_folder).performClick()
        AppDriver.await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Clicking select_folder must start a tree picker. answerPicker replies with the folder,
        // or cancels when given null.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, AppDriver.answerPicker(activity, folder)!!.action)
        return activity
    }

    /**
     * Waits until the details button is enabled, which marks the save as finished.
     */
    private fun savedImage() = shareAndPick(out).also { activity ->
        assertTrue(AppDriver.await { activity.findViewById<View>(R.id.details)?.isEnabled == true })
    }

    @Test
    fun sharedImageIsSavedInThePickedFolder() {
        val cancelled = shareAndPick(null)
        // Gives the cancelled picker a chance to act before checking that the screen stayed on
        // folder selection.
        AppDriver.await(1) { false }
        assertTrue(cancelled.screen() is ImageSavePathSelectionFragment)

        val activity = savedImage()
        assertEquals("Image saved", activity.text(R.id.heading))
        assertEquals("a.jpg", activity.text(R.id.subheading))
        // Only a.jpg is in the folder, saved under its original name.
        assertEquals(listOf("a.jpg"), out.list()!!.toList())
    }

    @Test
    fun summaryFollowsTheWindowWidth() {
        // Each window width maps to an image width and a heading text size: 900 dp gives 96 and
        // 32, 700 dp gives 72 and 28, and 400 dp gives 48 and 24.
        for ((qualifier, size, textSize) in listOf(Triple("w900dp", 96, 32f), Triple("w700dp", 72, 28f), Triple("w400dp", 48, 24f))) {
            RuntimeEnvironment.setQualifiers(qualifier)
            val activity = Robolectric.buildActivity(ExifEraserActivity::class.java).setup().get()
            // commitNow shows the summary screen at once, so its views can be read in the same
            // step.
            activity.supportFragmentManager.beginTransaction().replace(R.id.container, ImageProcessingFragment()).commitNow()
            assertEquals(size, activity.findViewById<ImageView>(R.id.image).layoutParams.width)
            assertEquals(textSize, activity.findViewById<TextView>(R.id.heading).textSize)
            assertEquals("Summary", activity.findViewById<android.widget.Toolbar>(R.id.appbar_small_action).title)
        }
    }

    @Test
    fun shareWrapsTheCleanedImage() {
        val activity = savedImage()
        activity.findViewById<View>(R.id.share).performClick()
        AppDriver.await { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the ACTION_SEND intent. Its stream must point at out/a.jpg and grant
        // read access.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        assertEquals(File(out, "a.jpg").path, DocumentsContract.getDocumentId(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun detailsShowTheNameAndTheKindsFound() {
        val activity = savedImage()
        activity.findViewById<View>(R.id.details).performClick()
        AppDriver.await { activity.screen()!!.childFragmentManager.fragments.isNotEmpty() }
        // The details sheet is the screen's only child fragment.
        val details = activity.screen()!!.childFragmentManager.fragments.single() as ViewModelHolder
        // Waits until the xmp row shows, which means the kinds have been loaded.
        AppDriver.await { details.binding?.xmp?.visibility == View.VISIBLE }
        val binding = details.binding!!
        assertEquals("a.jpg", binding.title.text.toString())
        val shown = listOf(binding.exif, binding.xmp, binding.extendedXmp, binding.iccp, binding.photoshop, binding.extension)
            .map { it.visibility == View.VISIBLE }
        // Only the exif and xmp rows are shown for the shared a.jpg.
        assertEquals(listOf(true, true, false, false, false, false), shown)

        // Without a title argument, the title view is hidden.
        val untitled = ViewModelHolder().apply { arguments = bundleOf() }
        untitled.show(activity.screen()!!.childFragmentManager, "untitled")
        AppDriver.await { untitled.binding != null }
        assertEquals(View.GONE, untitled.binding!!.title.visibility)
    }

    private fun settingsViewModel(): SettingsViewModel {
        AppDriver.registerDocuments()
        val activity = AppDriver.share(AppDriver.documentUri(File(dir, "a.jpg").apply { writeBytes(AppDriver.jpeg) })).get()
        // The view model is scoped to the current screen fragment.
        return ViewModelProvider(activity.screen()!!)[SettingsViewModel::class.java]
    }

    /**
     * Only fixes the lambda's type so dispatch accepts it.
     */
    private fun intent(block: suspend (ChannelScope) -> Unit) = block

    @Test
    fun intentsRunInOrderAndOneFailureStopsNoOther() {
        val viewModel = settingsViewModel()
        val ran = mutableListOf<String?>()
        // Intent 1 throws, yet the others still run, each under a coroutine named orbit-intent-N
        // in dispatch order.
        for (i in 0..3) viewModel.dispatch(intent { ran += coroutineContext[CoroutineName]?.name; check(i != 1) })
        assertTrue(AppDriver.await { ran.size == 4 })
        assertEquals((0..3).map { "orbit-intent-$it" }, ran)
    }

    // The intents read the program's store through a source that notes the loading flag.
    @Test
    fun settingsIntentsReportTheirEffectsWhileLoading() {
        val viewModel = settingsViewModel()
        val store = FragmentComponent.of(RuntimeEnvironment.getApplication()).saveSettings.dataSource
        val loadingAtRead = mutableListOf<Boolean>()
        // Delegates everything to the store, but records at each settings read whether the state
        // showed loading.
        val noting = object : SettingsSource by store {
            override fun settingsFlow() = store.settingsFlow().also { loadingAtRead += (viewModel.state.value as ScreenState).loading }
        }
        // A repository over the noting source, so the intents' reads pass through it.
        val repository = SaveSettingsRepository(SaveSettings(viewModel.repository.context, noting, Dispatchers.IO), viewModel.owner.config)
        val effects = mutableListOf<Any?>()
        CoroutineScope(Dispatchers.Main.immediate).launch { viewModel.effects.collect { effects += it } }
        // Dispatches kinds 2, 0 and 3 one at a time, waiting for each effect so their order is
        // fixed. The effects come back as a snapshot, then the open path, then the save directory.
        listOf(2, 0, 3).forEachIndexed { i, kind ->
            viewModel.dispatch(intent { UriResolveAction(repository, kind)(it) })
            assertTrue(AppDriver.await { effects.size == i + 1 })
        }
        assertTrue(effects[0] is SnapshotLoaded)
        assertEquals(listOf(OpenPathResolved(Uri.EMPTY), SaveDirectoryLoaded(Uri.EMPTY)), effects.drop(1))
        // Every read happened while loading was set, and afterwards the state is back to the
        // default ScreenState.
        assertEquals(listOf(true, true, true), loadingAtRead)
        assertEquals(ScreenState(), viewModel.state.value)
    }
}
