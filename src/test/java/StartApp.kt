/*
 * A Robolectric test that drives the whole share flow and prints what each screen shows. It
 * registers a documents provider, shares the images named by the system properties, answers the
 * folder picker and waits for processing to end. It then dumps the summary, opens and closes the
 * details dialog, and captures the share chooser. Each step waits in AppDriver.await until the
 * view it needs is ready, so the steps must run in this order.
 */
import android.app.Dialog
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.calmezo.tom.exiferaser.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppDriver
import unnamed.FinishedSingleState

/**
 * Starts the app with the -Dimage images (comma-separated) shared into it, picks -Dsave as the folder,
 * and prints what each screen shows: mvn -q -B test -Dtest=StartApp -Dimage=<JPEG or PNG,...> -Dsave=<folder>
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Registering comes first so that the URIs built by documentUri are recognised as
        // documents when the activity starts.
        AppDriver.registerDocuments()
        // For example, -Dimage=a.jpg,b.png gives two files, and more than one makes share send
        // ACTION_SEND_MULTIPLE.
        val images = (System.getProperty("image") ?: error("-Dimage=<a JPEG or PNG> is missing")).split(',').map(::File)
        // Without -Dsave this is null, so the picker is cancelled and use_default is clicked
        // instead.
        val save = System.getProperty("save")?.let(::File)
        val activity = AppDriver.share(*images.map(AppDriver::documentUri).toTypedArray()).get()
        println("== Save location screen"); print(activity.findViewById(R.id.container), "  ")

        activity.findViewById<View>(R.id.select_folder).performClick()
        // peekNextStartedActivityForResult leaves the request in place, so answerPicker can still
        // take it.
        AppDriver.await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        println("== Folder picker: ${AppDriver.answerPicker(activity, save)?.action}, answered with ${save ?: "nothing"}")
        if (save == null) activity.findViewById<View>(R.id.use_default).performClick()
        AppDriver.await { activity.findViewById<TextView>(R.id.heading)?.text?.isNotEmpty() == true }
        println("== Processing"); print(activity.findViewById(R.id.container), "  ")
        // Processing gets 60 seconds; if await times out, the summary is printed anyway.
        AppDriver.await(60) { activity.findViewById<View>(R.id.details)?.isEnabled == true }
        println("== Summary"); print(activity.findViewById(R.id.container), "  ")
        // This is null unless a single image finished, so for a batch the saved file prints as
        // null.
        val state = FragmentViews.state(activity)
        // A document URI prints its document id, which documentUri built from the file's absolute
        // path.
        println("Saved file: ${state?.imageProcessingSummary?.uri?.let { if (DocumentsContract.isDocumentUri(activity, it)) DocumentsContract.getDocumentId(it) else it }}")

        activity.findViewById<View>(R.id.details).performClick()
        AppDriver.await { FragmentViews.dialog(activity) != null }
        println("== Details dialog"); FragmentViews.dialog(activity)?.window?.decorView?.let { print(it, "  ") }
        FragmentViews.dialog(activity)?.dismiss()

        activity.findViewById<View>(R.id.share).performClick()
        AppDriver.await { shadowOf(activity).peekNextStartedActivity() != null }
        // nextStartedActivity takes the chooser, whose EXTRA_INTENT wraps the share intent; that
        // intent's extras are printed as a key-to-value map.
        val chooser = shadowOf(activity).nextStartedActivity
        println("== Share: $chooser, wrapping ${chooser?.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)?.let { "$it ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) }}" }}")
    }

    private fun print(view: View, indent: String) {
        // Hidden views are skipped together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        // Ids of zero or less have no name; runCatching covers ids without a resource entry.
        val id = if (view.id > 0) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        println("$indent${view.javaClass.simpleName}$id$text" + if (view.isEnabled) "" else " (disabled)")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }

    private object FragmentViews {
        /**
         * Takes the first ImageProcessingFragment whose state is FinishedSingleState.
         */
        fun state(activity: FragmentActivity) = activity.supportFragmentManager.fragments.firstNotNullOfOrNull {
            (it as? com.calmezo.tom.exiferaser.imageProcessing.ui.ImageProcessingFragment)?.viewModel?.state?.value as? FinishedSingleState
        }

        /**
         * Dialogs are searched one level down, in each top-level fragment's child manager, and
         * only showing ones count.
         */
        fun dialog(activity: FragmentActivity): Dialog? = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .firstNotNullOfOrNull { (it as? DialogFragment)?.dialog?.takeIf { d -> d.isShowing } }
    }
}
