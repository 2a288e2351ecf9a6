package unnamed

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

// Small JPEG and PNG images built byte by byte, with a metadata block of each kind.
object TestImages {
    fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    fun s(text: String) = text.toByteArray(Charsets.ISO_8859_1)
    fun u32(v: Int) = b(v ushr 24, v ushr 16, v ushr 8, v)
    fun seg(marker: Int, payload: ByteArray) = b(0xFF, marker, (payload.size + 2) shr 8, payload.size + 2) + payload
    fun deflate(d: ByteArray) = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(d) } }.toByteArray()
    fun chunk(type: String, d: ByteArray) = u32(d.size) + s(type) + d + u32(CRC32().apply { update(s(type) + d) }.value.toInt())

    // Big-endian TIFF: Orientation 6 and, if given, Artist (up to 3 characters, stored inline).
    fun tiff(artist: String?) = s("MM\u0000*") + u32(8) + b(0, if (artist == null) 1 else 2) +
        b(1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0) +
        (if (artist == null) ByteArray(0) else b(1, 0x3B, 0, 2, 0, 0, 0, 4) + s(artist.padEnd(4, '\u0000'))) + u32(0)

    val icc = ByteArray(128) + u32(1) + s("desc") + u32(144) + u32(23) + s("desc") + u32(0) + u32(11) + s("Display P3\u0000")
    val soi = b(0xFF, 0xD8)
    val jfif = seg(0xE0, s("JFIF\u0000") + b(1, 1, 0, 0, 1, 0, 1, 0, 0))
    val dqt = seg(0xDB, ByteArray(65))
    val sos = seg(0xDA, b(1, 1, 0, 0, 0x3F, 0)) + b(0x12, 0xFF, 0x00, 0x34, 0xFF, 0xD9)
    val exif = seg(0xE1, s("Exif\u0000\u0000") + tiff("Ann"))
    val xmp = seg(0xE1, s("http://ns.adobe.com/xap/1.0/\u0000<x/>"))
    val iccp = seg(0xE2, s("ICC_PROFILE\u0000") + b(1, 1) + icc)
    val photoshop = seg(0xED, s("Photoshop 3.0\u00008BIM"))
    val jpeg = soi + jfif + exif + xmp + iccp + photoshop + dqt + sos
    val ihdr = chunk("IHDR", u32(1) + u32(1) + b(8, 0, 0, 0, 0))
    val idat = chunk("IDAT", deflate(b(0, 0)))
    val iend = chunk("IEND", ByteArray(0))
    val pngSignature = b(0x89, 'P'.code, 'N'.code, 'G'.code, 13, 10, 26, 10)
    val png = pngSignature + ihdr + chunk("eXIf", tiff(null)) + chunk("iTXt", s("XML:com.adobe.xmp\u0000\u0000\u0000\u0000\u0000<x/>")) +
        chunk("tEXt", s("Author\u0000Bob")) + chunk("iCCP", s("p\u0000\u0000") + deflate(icc)) + idat + iend
}
