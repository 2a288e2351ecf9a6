package unnamed

import android.graphics.ColorSpace
import android.media.ExifInterface
import android.net.Uri
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

@RunWith(RobolectricTestRunner::class)
class ImageCleaningTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun s(text: String) = text.toByteArray(Charsets.ISO_8859_1)
    private fun u32(v: Int) = b(v ushr 24, v ushr 16, v ushr 8, v)
    private fun seg(marker: Int, payload: ByteArray) = b(0xFF, marker, (payload.size + 2) shr 8, payload.size + 2) + payload
    private fun deflate(d: ByteArray) = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(d) } }.toByteArray()
    private fun chunk(type: String, d: ByteArray) =
        u32(d.size) + s(type) + d + u32(CRC32().apply { update(s(type) + d) }.value.toInt())

    // Big-endian TIFF: Orientation 6 and, if given, Artist (up to 3 characters, stored inline).
    private fun tiff(artist: String?) = s("MM\u0000*") + u32(8) + b(0, if (artist == null) 1 else 2) +
        b(1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0) +
        (if (artist == null) ByteArray(0) else b(1, 0x3B, 0, 2, 0, 0, 0, 4) + s(artist.padEnd(4, '\u0000'))) + u32(0)

    private val icc = ByteArray(128) + u32(1) + s("desc") + u32(144) + u32(23) + s("desc") + u32(0) + u32(11) + s("Display P3\u0000")
    private val soi = b(0xFF, 0xD8)
    private val jfif = seg(0xE0, s("JFIF\u0000") + b(1, 1, 0, 0, 1, 0, 1, 0, 0))
    private val dqt = seg(0xDB, ByteArray(65))
    private val sos = seg(0xDA, b(1, 1, 0, 0, 0x3F, 0)) + b(0x12, 0xFF, 0x00, 0x34, 0xFF, 0xD9)
    private val jpeg = soi + jfif + seg(0xE1, s("Exif\u0000\u0000") + tiff("Ann")) +
        seg(0xE1, s("http://ns.adobe.com/xap/1.0/\u0000<x:xmpmeta/>")) + seg(0xE2, s("ICC_PROFILE\u0000") + b(1, 1) + icc) +
        seg(0xED, s("Photoshop 3.0\u00008BIM")) + dqt + sos
    private val ihdr = chunk("IHDR", u32(1) + u32(1) + b(8, 0, 0, 0, 0))
    private val idat = chunk("IDAT", deflate(b(0, 0)))
    private val png = b(0x89, 'P'.code, 'N'.code, 'G'.code, 13, 10, 26, 10) + ihdr + chunk("eXIf", tiff(null)) +
        chunk("iTXt", s("XML:com.adobe.xmp\u0000\u0000\u0000\u0000\u0000<x/>")) + chunk("tEXt", s("Author\u0000Bob")) +
        chunk("iCCP", s("p\u0000\u0000") + deflate(icc)) + idat + chunk("IEND", ByteArray(0))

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
        assertArrayEquals(soi + jfif + seg(0xE1, s("Exif\u0000\u0000") + tiff(null)) + dqt + sos, out)
        assertEquals(CleanedImage(image.uri, "image/jpeg", "Ann", ColorSpace.Named.DISPLAY_P3, setOf("exif", "xmp", "iccp", "photoshop")), image)
    }

    @Test
    fun reportOnly() {
        val (image, out) = read(jpeg, 1)
        assertArrayEquals(jpeg, out)
        assertEquals(setOf("exif", "xmp", "iccp", "photoshop"), image.kinds)
        val (pngImage, pngOut) = read(png, 0, "b.png")
        assertArrayEquals(png, pngOut)
        assertEquals(CleanedImage(pngImage.uri, "image/png", "Bob", ColorSpace.Named.DISPLAY_P3, setOf("exif", "xmp", "extension", "iccp")), pngImage)
    }

    @Test
    fun faultsAndEdges() {
        fun fails(bytes: ByteArray) = runCatching { read(bytes, 2) }.exceptionOrNull() is IllegalArgumentException
        assertTrue(fails(jpeg.copyOf(40)))
        assertTrue(fails(png.copyOf().also { it[String(png, Charsets.ISO_8859_1).indexOf("Bob")] = 9 }))
        // The new eXIf sits before IDAT; reading the output again checks every CRC.
        val (_, out) = read(png, 3, "b.png")
        assertArrayEquals(png.copyOf(8) + ihdr + chunk("eXIf", tiff(null)) + idat + chunk("IEND", ByteArray(0)), out)
        assertEquals(setOf("exif"), read(out, 0, "c.png").first.kinds)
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
        val result = runBlocking { ResolverBlock(resolver, uri, OptionFlags().apply { flags = 2 }, null, 1).invoke(this) } as Result<*>
        assertTrue(result.exceptionOrNull() is IllegalArgumentException)
        assertEquals(before, tmp.list()!!.toSet())
    }

    @Test
    fun finishedStateSurvivesParcel() {
        val state = FinishedSingleState(
            ImageProcessingSummary("a.jpg", "image/jpeg", "Ann", Uri.parse("content://x/1"), false, ColorSpace.Named.SRGB), 42
        )
        val parcel = Parcel.obtain()
        state.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(state, FinishedSingleState.CREATOR.createFromParcel(parcel))
        assertTrue(state.toString().endsWith("progress=42%)"))
    }
}
