package unnamed

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import com.android.externalstorage.LocalDocumentsProvider
import com.calmezo.tom.exiferaser.ExifEraserActivity
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Drives the app as a user and the system would: documents, the start, the folder picker.
object AppDriver {
    // A small JPEG with an EXIF and an XMP block.
    val jpeg = TestImages.run { soi + exif + xmp + sos }

    // As on a device, the package manager lists it as a documents provider (DocumentsContract.isDocumentUri).
    fun registerDocuments() {
        val app = RuntimeEnvironment.getApplication()
        // The provider gets the same info that is registered with the package manager, so
        // authority and permissions agree.
        Robolectric.buildContentProvider(LocalDocumentsProvider::class.java).create(ProviderInfo().apply {
            name = LocalDocumentsProvider::class.java.name
            packageName = app.packageName
            authority = LocalDocumentsProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }.also { shadowOf(app.packageManager).addOrUpdateProvider(it) })
        // This filter is what makes isDocumentUri accept the provider's URIs.
        shadowOf(app.packageManager).addIntentFilterForProvider(ComponentName(app, LocalDocumentsProvider::class.java), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
    }

    /**
     * The document ID is the absolute path, e.g. /tmp/a.jpg. The provider resolves that path.
     */
    fun documentUri(file: File): Uri = DocumentsContract.buildDocumentUri(LocalDocumentsProvider.AUTHORITY, file.absolutePath)

    fun treeUri(folder: File): Uri = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, folder.absolutePath)

    // Starts the activity with the images shared into it.
    fun share(vararg images: Uri): ActivityController<ExifEraserActivity> {
        val intent = if (images.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, images[0])
        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(images.toList()))
        // setup() takes the activity through create, start, resume and visible before returning.
        return Robolectric.buildActivity(ExifEraserActivity::class.java, intent.setType("image/*")).setup()
    }

    // Runs the main thread until done() holds, while the background work goes on.
    fun await(seconds: Int = 20, done: () -> Boolean): Boolean {
        // For example, the default 20 seconds gives 20000 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // idle() runs only the main thread's posted tasks. Background threads keep going
            // during the sleep.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        // A timeout gives false rather than throwing, so callers must check the result themselves.
        return false
    }

    // Answers the open folder-picker with folder (null: the user cancels).
    fun answerPicker(activity: Activity, folder: File?): Intent? {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return null
        // On cancel, the result carries no data.
        val data = folder?.let { Intent().setData(treeUri(it)) }
        shadowOf(activity).receiveResult(started.intent, if (folder != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        // The picker was also recorded as a started activity. Taking it off the queue keeps a
        // later wait for the share chooser from seeing it.
        shadowOf(activity).nextStartedActivity
        return started.intent
    }
}
