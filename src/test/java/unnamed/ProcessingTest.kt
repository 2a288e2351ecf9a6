/*
 * Runs whole processing jobs through the settings store and repository from the program's
 * FragmentComponent. Documents are written under the app's files folder and exposed through
 * AppDriver. Each test sets save preferences, processes one or more images, and checks the saved
 * bytes, names and summary states. It also checks which originals remain. Temp names starting with
 * cleaned are listed before and after, to show that each job removes its temp files whether it
 * succeeds or fails.
 */
package unnamed

import android.content.Intent
import android.graphics.ColorSpace
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
import com.calmezo.tom.exiferaser.core.image.ImageProcessingSummary
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.TestImages.b
import unnamed.TestImages.s
import unnamed.TestImages.seg
import unnamed.TestImages.chunk
import unnamed.TestImages.tiff
import unnamed.TestImages.soi
import unnamed.TestImages.jfif
import unnamed.TestImages.dqt
import unnamed.TestImages.sos
import unnamed.TestImages.exif
import unnamed.TestImages.xmp
import unnamed.TestImages.iccp
import unnamed.TestImages.photoshop
import unnamed.TestImages.png
import unnamed.TestImages.ihdr
import unnamed.TestImages.idat
import unnamed.TestImages.iend
import unnamed.TestImages.pngSignature

// The processing jobs through the program's own settings store and processing owner.
@RunWith(RobolectricTestRunner::class)
class ProcessingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = FragmentComponent.of(app).saveSettings
    private val repo = FragmentComponent.of(app).repository

    /**
     * DQT and SOS stand for the image data that must survive cleaning.
     */
    private val pixels = dqt + sos
    /**
     * A JPEG holding every metadata kind, plus split extended XMP and a comment segment.
     */
    private val jpeg = soi + jfif + exif + xmp + seg(0xE1, s("http://ns.adobe.com/xmp/extension/\u0000") + ByteArray(40)) + iccp +
        photoshop + seg(0xFE, s("note")) + pixels
    /**
     * What cleaning with orientation kept writes: the JFIF, a bare Exif APP1, and the image data.
     */
    private val cleanJpeg = soi + jfif + seg(0xE1, s("Exif\u0000\u0000") + tiff(null)) + pixels

    private fun dir(name: String) = File(app.filesDir, name).apply { mkdirs() }
    /**
     * Writes the bytes to a file in the in folder and returns that file's document URI.
     */
    private fun doc(name: String, bytes: ByteArray) = AppDriver.documentUri(File(dir("in"), name).apply { writeBytes(bytes) })
    /**
     * Names in the temp directory that start with cleaned; jobs must leave this set as they found
     * it.
     */
    private fun cleanedTemps() = File(System.getProperty("java.io.tmpdir")!!).list { _, n -> n.startsWith("cleaned") }!!.toSet()
    /**
     * Sets the randomize_file_names boolean through a PreferenceUpdates edit on the store.
     */
    private suspend fun randomize(on: Boolean) = settings.dataSource.edit(PreferenceUpdates(0, null, PreferenceKey<Boolean>("randomize_file_names"), on))

    /**
     * Registers the document provider before each test so the document URIs resolve.
     */
    @Before
    fun documents() = AppDriver.registerDocuments()

    @Test
    fun cleanOneImageAndShare() = runBlocking<Unit> {
        // No folder: MediaStore gets a random name without orientation; auto delete (legacy pick) removes the original.
        val media = ByteArrayOutputStream()
        val mediaUri = Uri.withAppendedPath(EXTERNAL_CONTENT_URI, "1")
        shadowOf(app.contentResolver).registerOutputStream(mediaUri, media)
        randomize(true)
        settings.setImageOrientationFlag(false)
        settings.setAutoDeleteFlag(true)
        settings.setLegacySelectionFlag(true)
        val first = repo.process(doc("b.png", png)).getOrThrow().imageProcessingSummary
        // A random name is 16 lowercase hex digits followed by the original extension. The
        // assertion message shows the name if it fails.
        assertTrue(first.name!!, first.name!!.matches(Regex("[0-9a-f]{16}\\.png")))
        assertEquals(mediaUri, first.uri)
        // The PNG written to MediaStore has no eXIf chunk, since orientation is off.
        assertArrayEquals(pngSignature + ihdr + idat + iend, media.toByteArray())
        // With auto delete and legacy selection on, the original file is gone.
        assertFalse(File(dir("in"), "b.png").exists())
        // A chosen folder, the suffix and the orientation kept; without auto delete the original stays.
        settings.dataSource.edit(PreferenceUpdates(6, null, AppDriver.treeUri(dir("out")), true))
        randomize(false)
        settings.setImageOrientationFlag(true)
        settings.setAutoDeleteFlag(false)
        settings.setDisplayNameSuffixFlag(true)
        val state = repo.process(doc("a.jpg", jpeg)).getOrThrow()
        val saved = state.imageProcessingSummary.uri
        val summary = ImageProcessingSummary("a_cleaned.jpg", "image/jpeg", "Ann", saved, false, ColorSpace.Named.DISPLAY_P3)
        // A single image finishes as an equal FinishedSingleState with progress 100.
        assertEquals(FinishedSingleState(summary, 100), state)
        val out = File(dir("out"), "a_cleaned.jpg")
        // The saved URI's document id is the absolute path of the output file.
        assertEquals(out.absolutePath, DocumentsContract.getDocumentId(saved))
        assertArrayEquals(cleanJpeg, out.readBytes())
        assertTrue(File(dir("in"), "a.jpg").exists())
        val share = repo.share(listOf(saved)).getOrThrow()
        val read = Intent.FLAG_GRANT_READ_URI_PERMISSION
        assertEquals(listOf(Intent.ACTION_SEND, saved, "image/*", read), listOf(share.action, share.extras!!.get(Intent.EXTRA_STREAM), share.type, share.flags and read))
    }

    @Test
    fun cleanBatchOfThree() = runBlocking<Unit> {
        val temps = cleanedTemps()
        val uris = listOf(doc("a.jpg", jpeg), doc("b.png", png), doc("c.jpg", s("not an image")))
        // The Container supplies the state flow, the events channel and the scope the loader runs
        // in.
        val container = Container(this, null, null)
        val seen = ArrayList<FinishedSingleState>()
        // Collecting on Unconfined sees each FinishedSingleState as it is emitted, before the next
        // one replaces it.
        val watch = launch(Dispatchers.Unconfined) { container.state.collect { if (it is FinishedSingleState) seen += it } }
        CoverArtLoader(repo, uris, AppDriver.treeUri(dir("out"))).invoke(container.channelScope)
        watch.cancel()
        // Progress is a whole percentage rounded down: 1 of 3 gives 33, 2 of 3 gives 66, and 3 of
        // 3 gives 100.
        assertEquals(listOf(33, 66, 100), seen.map { it.progress })
        // The third input is not an image. Its summary has usePrimary true and keeps the input URI
        // and name.
        assertEquals(listOf(false, false, true), seen.map { it.imageProcessingSummary.usePrimary })
        assertEquals(uris[2], seen[2].imageProcessingSummary.uri)
        assertEquals("c.jpg", seen[2].imageProcessingSummary.name)
        // Once the batch ends, one CaptureComplete event is waiting in the channel.
        assertEquals(CaptureComplete, container.events.tryReceive().getOrNull())
        assertArrayEquals(cleanJpeg, File(dir("out"), "a.jpg").readBytes())
        // The batch saves into the given tree, and the PNG gains an eXIf chunk before IDAT.
        assertArrayEquals(pngSignature + ihdr + chunk("eXIf", tiff(null)) + idat + iend, File(dir("out"), "b.png").readBytes())
        assertEquals(temps, cleanedTemps())
    }

    @Test
    fun brokenImageGivesFailedSummary() = runBlocking<Unit> {
        val temps = cleanedTemps()
        // A cut-off JPEG, a missing file, and a good image whose save folder is gone (after the temp was made).
        settings.dataSource.edit(PreferenceUpdates(6, null, AppDriver.treeUri(File(dir("out"), "gone")), true))
        // Every failing case still yields a summary, with usePrimary true and the input URI.
        for (uri in listOf(doc("x.jpg", jpeg.copyOf(40)), AppDriver.documentUri(File(dir("in"), "none.jpg")), doc("a.jpg", jpeg))) {
            val summary = repo.process(uri).getOrThrow().imageProcessingSummary
            assertTrue(summary.usePrimary)
            assertEquals(uri, summary.uri)
        }
        assertEquals(temps, cleanedTemps())
    }

    @Test
    fun moveAndCopyDocument() = runBlocking<Unit> {
        // Each source sits alone in a new temp folder whose name starts with cleaned.
        fun temp() = File(Files.createTempDirectory("cleaned").toFile(), "m.jpg").apply { writeBytes(jpeg) }
        val copied = temp()
        val moved = temp()
        val copy = settings.copyDocument(Uri.fromFile(copied), AppDriver.treeUri(dir("out"))).getOrThrow()
        val move = settings.moveDocument(Uri.fromFile(moved), AppDriver.treeUri(dir("out"))).getOrThrow()
        // The copy takes m.jpg. The move finds that name taken and gets m (1).jpg.
        assertEquals(listOf("m.jpg", "m (1).jpg").map { File(dir("out"), it).absolutePath }, listOf(copy, move).map(DocumentsContract::getDocumentId))
        assertArrayEquals(jpeg, File(dir("out"), "m (1).jpg").readBytes())
        assertTrue(copied.exists())
        // The copy leaves its source in place. The move deletes the source together with its
        // emptied temp folder.
        assertFalse(moved.parentFile!!.exists())
        // An unreadable source (a folder): the move fails, and neither the temp nor a half copy is left.
        val failed = File(Files.createTempDirectory("cleaned").toFile(), "m.jpg").apply { mkdir() }
        assertTrue(settings.moveDocument(Uri.fromFile(failed), AppDriver.treeUri(dir("out"))).isFailure)
        // The failed move still removes its temp folder, and the out folder gains no file.
        assertFalse(failed.parentFile!!.exists())
        assertEquals(listOf("m (1).jpg", "m.jpg"), dir("out").list()!!.sorted())
        // Removes the copy's temp folder, which the copy itself left in place.
        copied.parentFile!!.deleteRecursively()
    }
}
