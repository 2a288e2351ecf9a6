/*
 * Runs ResolverBlock over JPEG and PNG byte arrays registered with the shadow content resolver,
 * then checks the bytes it writes and the CleanedImage it reports. The read helper feeds the bytes
 * in, reads the output file back, and deletes that file and its folder. Further cases cover
 * cut-off and corrupted input, split extended XMP, non-image input through the coroutine entry,
 * and parceling of FinishedSingleState.
 */
package unnamed

import android.graphics.ColorSpace
import android.media.ExifInterface
import android.net.Uri
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import unnamed.TestImages.b
import unnamed.TestImages.s
import unnamed.TestImages.seg
import unnamed.TestImages.chunk
import unnamed.TestImages.tiff
import unnamed.TestImages.soi
import unnamed.TestImages.jfif
import unnamed.TestImages.dqt
import unnamed.TestImages.sos
import unnamed.TestImages.jpeg
import unnamed.TestImages.png
import unnamed.TestImages.ihdr
import unnamed.TestImages.idat
import com.calmezo.tom.exiferaser.core.image.ImageProcessingSummary
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageCleaningTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    /**
     * Registers the bytes under a content URI ending in name and runs the read with the given
     * flags. It checks that the output file keeps that name, then returns the image with the
     * output bytes after deleting the file and its parent folder.
     */
    private fun read(bytes: ByteArray, flags: Int, name: String = "a.jpg"): Pair<CleanedImage, ByteArray> {
        val uri = Uri.parse("content://test/" + name)
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        val image = ResolverBlock.read(resolver, uri, flags)
        val file = File(image.uri.path!!)
        assertEquals(name, file.name)
        return image to file.readBytes().also { file.delete(); file.parentFile!!.delete() }
    }

    @Test
    fun stripKeepingOrientation() {
        val (image, out) = read(jpeg, 3)
        // With flags 3, the JFIF, DQT and SOS segments stay, and all metadata is replaced by a
        // single Exif APP1 holding only the TIFF block that tiff(null) builds.
        assertArrayEquals(soi + jfif + seg(0xE1, s("Exif\u0000\u0000") + tiff(null)) + dqt + sos, out)
        // The kinds list what the input held, not what was written.
        assertEquals(CleanedImage(image.uri, "image/jpeg", "Ann", ColorSpace.Named.DISPLAY_P3, setOf("exif", "xmp", "iccp", "photoshop")), image)
    }

    @Test
    fun reportOnly() {
        val (image, out) = read(jpeg, 1)
        // With flags 1 the output equals the input byte for byte, yet the kinds found are still
        // reported.
        assertArrayEquals(jpeg, out)
        assertEquals(setOf("exif", "xmp", "iccp", "photoshop"), image.kinds)
        val (pngImage, pngOut) = read(png, 0, "b.png")
        assertArrayEquals(png, pngOut)
        assertEquals(CleanedImage(pngImage.uri, "image/png", "Bob", ColorSpace.Named.DISPLAY_P3, setOf("exif", "xmp", "extension", "iccp")), pngImage)
    }

    @Test
    fun faultsAndEdges() {
        // A read counts as failed only if it throws IllegalArgumentException.
        fun fails(bytes: ByteArray) = runCatching { read(bytes, 2) }.exceptionOrNull() is IllegalArgumentException
        // A JPEG cut to its first 40 bytes must be rejected.
        assertTrue(fails(jpeg.copyOf(40)))
        // Overwriting the first byte of the embedded text corrupts a PNG chunk, and the input must
        // then be rejected.
        assertTrue(fails(png.copyOf().also { it[String(png, Charsets.ISO_8859_1).indexOf("Bob")] = 9 }))
        // The new eXIf sits before IDAT; reading the output again checks every CRC.
        val (_, out) = read(png, 3, "b.png")
        assertArrayEquals(png.copyOf(8) + ihdr + chunk("eXIf", tiff(null)) + idat + chunk("IEND", ByteArray(0)), out)
        // Reading the written PNG back with flags 0 finds only exif.
        assertEquals(setOf("exif"), read(out, 0, "c.png").first.kinds)
        // ExifInterface reads orientation 6 from the new eXIf chunk, so the value written by
        // tiff(null) is readable by the platform.
        assertEquals(6, ExifInterface(ByteArrayInputStream(out)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1))
        // Extended XMP split into two APP1 parts: both are dropped.
        val part = s("http://ns.adobe.com/xmp/extension/\u0000") + ByteArray(40) { 'x'.code.toByte() }
        val (extended, extendedOut) = read(soi + seg(0xE1, part) + seg(0xE1, part) + dqt + sos, 2)
        assertEquals(setOf("extended_xmp"), extended.kinds)
        assertArrayEquals(soi + dqt + sos, extendedOut)
        // Not an image: a failed Result and no temp folder left.
        val tmp = File(System.getProperty("java.io.tmpdir")!!)
        val before = tmp.list()!!.toSet()
        val uri = Uri.parse("content://test/t.txt")
        shadowOf(resolver).registerInputStream(uri, ByteArrayInputStream(s("hello")))
        // The coroutine entry hands back a Result rather than throwing. The flags reach it through
        // an OptionFlags object.
        val result = runBlocking { ResolverBlock(resolver, uri, OptionFlags().apply { flags = 2 }, null, 1).invoke(this) } as Result<*>
        assertTrue(result.exceptionOrNull() is IllegalArgumentException)
        // The temp directory lists the same names before and after, so a failed run removes
        // whatever it created.
        assertEquals(before, tmp.list()!!.toSet())
    }

    @Test
    fun finishedStateSurvivesParcel() {
        val state = FinishedSingleState(
            ImageProcessingSummary("a.jpg", "image/jpeg", "Ann", Uri.parse("content://x/1"), false, ColorSpace.Named.SRGB), 42
        )
        val parcel = Parcel.obtain()
        // Writing and reading through a Parcel must give an equal state, and toString ends with
        // the progress as a percentage.
        state.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(state, FinishedSingleState.CREATOR.createFromParcel(parcel))
        assertTrue(state.toString().endsWith("progress=42%)"))
    }
}
