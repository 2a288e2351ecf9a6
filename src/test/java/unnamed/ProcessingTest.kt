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
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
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

// The processing jobs through the program's own settings store and processing owner.
@RunWith(RobolectricTestRunner::class)
class ProcessingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = FragmentComponent.of(app).saveSettings
    private val repo = FragmentComponent.of(app).repository

    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun s(t: String) = t.toByteArray(Charsets.ISO_8859_1)
    private fun u32(v: Int) = b(v ushr 24, v ushr 16, v ushr 8, v)
    private fun seg(m: Int, p: ByteArray) = b(0xFF, m, (p.size + 2) shr 8, p.size + 2) + p
    private fun deflate(d: ByteArray) = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(d) } }.toByteArray()
    private fun chunk(t: String, d: ByteArray) = u32(d.size) + s(t) + d + u32(CRC32().apply { update(s(t) + d) }.value.toInt())

    // Big-endian TIFF: Orientation 6 and, if given, a 3-letter Artist.
    private fun tiff(artist: String?) = s("MM\u0000*") + u32(8) + b(0, if (artist == null) 1 else 2) + b(1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0) +
        (if (artist == null) ByteArray(0) else b(1, 0x3B, 0, 2, 0, 0, 0, 4) + s(artist + "\u0000")) + u32(0)

    private val icc = ByteArray(128) + u32(1) + s("desc") + u32(144) + u32(23) + s("desc") + u32(0) + u32(11) + s("Display P3\u0000")
    private val soi = b(0xFF, 0xD8)
    private val jfif = seg(0xE0, s("JFIF\u0000") + b(1, 1, 0, 0, 1, 0, 1, 0, 0))
    private val pixels = seg(0xDB, ByteArray(65)) + seg(0xDA, b(1, 1, 0, 0, 0x3F, 0)) + b(0x12, 0xFF, 0x00, 0x34, 0xFF, 0xD9)
    private val jpeg = soi + jfif + seg(0xE1, s("Exif\u0000\u0000") + tiff("Ann")) + seg(0xE1, s("http://ns.adobe.com/xap/1.0/\u0000<x/>")) +
        seg(0xE1, s("http://ns.adobe.com/xmp/extension/\u0000") + ByteArray(40)) + seg(0xE2, s("ICC_PROFILE\u0000") + b(1, 1) + icc) +
        seg(0xED, s("Photoshop 3.0\u00008BIM")) + seg(0xFE, s("note")) + pixels
    private val cleanJpeg = soi + jfif + seg(0xE1, s("Exif\u0000\u0000") + tiff(null)) + pixels
    private val pngHead = b(0x89, 'P'.code, 'N'.code, 'G'.code, 13, 10, 26, 10) + chunk("IHDR", u32(1) + u32(1) + b(8, 0, 0, 0, 0))
    private val pngPixels = chunk("IDAT", deflate(b(0, 0))) + chunk("IEND", ByteArray(0))
    private val png = pngHead + chunk("eXIf", tiff(null)) + chunk("iTXt", s("XML:com.adobe.xmp\u0000\u0000\u0000\u0000\u0000<x/>")) +
        chunk("tEXt", s("Author\u0000Bob")) + chunk("iCCP", s("p\u0000\u0000") + deflate(icc)) + pngPixels

    private fun dir(name: String) = File(app.filesDir, name).apply { mkdirs() }
    private fun doc(name: String, bytes: ByteArray) = AppDriver.documentUri(File(dir("in"), name).apply { writeBytes(bytes) })
    private fun cleanedTemps() = File(System.getProperty("java.io.tmpdir")!!).list { _, n -> n.startsWith("cleaned") }!!.toSet()
    private suspend fun randomize(on: Boolean) = settings.dataSource.edit(PreferenceUpdates(0, null, PreferenceKey<Boolean>("randomize_file_names"), on))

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
        assertTrue(first.name!!, first.name!!.matches(Regex("[0-9a-f]{16}\\.png")))
        assertEquals(mediaUri, first.uri)
        assertArrayEquals(pngHead + pngPixels, media.toByteArray())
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
        assertEquals(FinishedSingleState(summary, 100), state)
        val out = File(dir("out"), "a_cleaned.jpg")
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
        val container = su0(this, null, null)
        val seen = ArrayList<FinishedSingleState>()
        val watch = launch(Dispatchers.Unconfined) { container.state.collect { if (it is FinishedSingleState) seen += it } }
        CoverArtLoader(repo, uris, AppDriver.treeUri(dir("out"))).invoke(container.m)
        watch.cancel()
        assertEquals(listOf(33, 66, 100), seen.map { it.progress })
        assertEquals(listOf(false, false, true), seen.map { it.imageProcessingSummary.usePrimary })
        assertEquals(uris[2], seen[2].imageProcessingSummary.uri)
        assertEquals(CaptureComplete, container.events.tryReceive().getOrNull())
        assertArrayEquals(cleanJpeg, File(dir("out"), "a.jpg").readBytes())
        assertArrayEquals(pngHead + chunk("eXIf", tiff(null)) + pngPixels, File(dir("out"), "b.png").readBytes())
        assertEquals(temps, cleanedTemps())
    }

    @Test
    fun brokenImageGivesFailedSummary() = runBlocking<Unit> {
        val temps = cleanedTemps()
        // A cut-off JPEG, a missing file, and a good image whose save folder is gone (after the temp was made).
        settings.dataSource.edit(PreferenceUpdates(6, null, AppDriver.treeUri(File(dir("out"), "gone")), true))
        for (uri in listOf(doc("x.jpg", jpeg.copyOf(40)), AppDriver.documentUri(File(dir("in"), "none.jpg")), doc("a.jpg", jpeg))) {
            val summary = repo.process(uri).getOrThrow().imageProcessingSummary
            assertTrue(summary.usePrimary)
            assertEquals(uri, summary.uri)
        }
        assertEquals(temps, cleanedTemps())
    }

    @Test
    fun moveAndCopyDocument() = runBlocking<Unit> {
        fun temp() = File(Files.createTempDirectory("cleaned").toFile(), "m.jpg").apply { writeBytes(jpeg) }
        val copied = temp()
        val moved = temp()
        val copy = settings.copyDocument(Uri.fromFile(copied), AppDriver.treeUri(dir("out"))).getOrThrow()
        val move = settings.moveDocument(Uri.fromFile(moved), AppDriver.treeUri(dir("out"))).getOrThrow()
        assertEquals(listOf("m.jpg", "m (1).jpg").map { File(dir("out"), it).absolutePath }, listOf(copy, move).map(DocumentsContract::getDocumentId))
        assertArrayEquals(jpeg, File(dir("out"), "m (1).jpg").readBytes())
        assertTrue(copied.exists())
        assertFalse(moved.parentFile!!.exists())
        // An unreadable source (a folder): the move fails, and neither the temp nor a half copy is left.
        val failed = File(Files.createTempDirectory("cleaned").toFile(), "m.jpg").apply { mkdir() }
        assertTrue(settings.moveDocument(Uri.fromFile(failed), AppDriver.treeUri(dir("out"))).isFailure)
        assertFalse(failed.parentFile!!.exists())
        assertEquals(listOf("m (1).jpg", "m.jpg"), dir("out").list()!!.sorted())
        copied.parentFile!!.deleteRecursively()
    }
}
