/*
 * Strips metadata from JPEG and PNG files. ResolverBlock reads the bytes behind a content uri, and
 * clean picks the format by its leading bytes. The format's walker then steps through segments or
 * chunks, copies the plain ones to an output stream and records each metadata kind it drops. Only
 * with flag bit 2 does the stripped copy replace the input; adding bit 1 inserts a minimal EXIF
 * holding just a non-normal orientation. The result is written under the source's display name
 * into a fresh temp directory. Malformed input fails through require with the broken-image
 * message.
 */
package unnamed

import android.content.ContentResolver
import android.graphics.ColorSpace
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.CoroutineScope
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.TreeMap
import java.util.zip.CRC32
import java.util.zip.InflaterInputStream

// Bit 1: keep the EXIF orientation; bit 2: strip the metadata. No bit: only report what is there.
class OptionFlags {
    /**
     * Only bits 1 and 2 are tested, and bit 1 has an effect only together with bit 2; value 3
     * keeps orientation and strips the rest.
     */
    @JvmField
    var flags: Int = 0
}

// The cleaned copy in a temp file, with what the original held.
data class CleanedImage(
    val uri: Uri,
    val mimeType: String,
    val author: String?,
    val colorSpaceProfile: ColorSpace.Named?,
    val kinds: Set<String>
)

/**
 * Reads the image behind uri and writes its cleaned copy to a temp file, giving a boxed Result.
 * Modes 0 (legacy) and 1 (document) do the same work; completion is not used.
 */
@Suppress("UNUSED_PARAMETER")
class ResolverBlock(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val flags: OptionFlags,
    completion: kotlin.coroutines.Continuation<Any?>?,
    mode: Int
) : suspend (CoroutineScope) -> Any? {

    /**
     * Any exception from reading, cleaning or writing, including every require failure, ends up in
     * a failed Result instead of propagating.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = runCatching { read(resolver, uri, flags.flags) }

    // The engine's answer: the cleaned bytes and what the input held.
    class Cleaned(
        val bytes: ByteArray,
        val mimeType: String,
        val author: String?,
        val colorSpaceProfile: ColorSpace.Named?,
        val kinds: Set<String>
    )

    companion object {
        /**
         * Shared message of every structural check below; require turns it into an
         * IllegalArgumentException.
         */
        private const val BROKEN = "broken image"
        /**
         * cleanPng copies exactly these eight leading bytes before walking chunks.
         */
        private val PNG_SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)

        fun read(resolver: ContentResolver, uri: Uri, flags: Int): CleanedImage {
            // The whole file is held in memory; a null stream from the resolver fails with the uri
            // in the message.
            val bytes = requireNotNull(resolver.openInputStream(uri)) { "cannot open $uri" }.use { it.readBytes() }
            val cleaned = clean(bytes, flags)
            val name = displayName(resolver, uri)
            // A new directory per call lets the file keep the source's display name without
            // clashing with earlier runs.
            val dir = Files.createTempDirectory("cleaned")
            val file = File(dir.toFile(), name)
            try {
                file.writeBytes(cleaned.bytes)
            } catch (t: Throwable) {
                // The file goes first because deleteIfExists cannot remove a directory that still
                // holds it.
                file.delete()
                Files.deleteIfExists(dir)
                throw t
            }
            // On success the temp file is left in place for the caller to remove.
            return CleanedImage(Uri.fromFile(file), cleaned.mimeType, cleaned.author, cleaned.colorSpaceProfile, cleaned.kinds)
        }

        fun displayName(resolver: ContentResolver, uri: Uri): String {
            // Only the first row's first column is read; no row, a null cursor or a null name
            // falls back to the uri's last path segment, and with neither the call fails.
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
            return name ?: requireNotNull(uri.lastPathSegment) { "no name for $uri" }
        }

        fun clean(bytes: ByteArray, flags: Int): Cleaned = when {
            // The size check lets a one-byte input skip u16's broken-image failure and reach the
            // not-a-JPEG-or-PNG error instead.
            bytes.size >= 2 && bytes.u16(0) == 0xFFD8 -> cleanJpeg(bytes, flags)
            bytes.startsWith(0, PNG_SIGNATURE) -> cleanPng(bytes, flags)
            else -> throw IllegalArgumentException("not a JPEG or PNG image")
        }

        // Segments up to SOS are looked at; SOS and everything after it is copied as it is.
        private fun cleanJpeg(bytes: ByteArray, flags: Int): Cleaned {
            // Insertion order is kept and a kind seen in several segments is listed once.
            val kinds = LinkedHashSet<String>()
            // Keyed by each ICC segment's sequence byte, so pieces are joined in that order
            // however they appear; a repeated number overwrites the earlier piece.
            val icc = TreeMap<Int, ByteArray>()
            val out = ByteArrayOutputStream()
            out.write(bytes, 0, 2)
            // Default insertion point: right after the two SOI bytes.
            var exifAt = 2
            var pos = 2
            while (true) {
                // Four bytes are needed for the 0xFF marker byte, the marker and the two-byte
                // length, which keeps the u16 read below in range.
                require(pos + 4 <= bytes.size && bytes[pos] == 0xFF.toByte()) { BROKEN }
                val marker = bytes[pos + 1].toInt() and 0xFF
                if (marker == 0xDA) break
                val start = pos + 4
                // The length counts its own two bytes but not the marker: at pos 2 with length 16,
                // the payload spans bytes 6 to 20.
                val end = pos + 2 + bytes.u16(pos + 2)
                // A length below 2 gives end before start and fails here.
                require(end in start..bytes.size) { BROKEN }
                val kind = jpegKind(marker, bytes, start)
                if (kind == "iccp") {
                    require(end >= start + 14) { BROKEN }
                    // After the 12-byte identifier come a sequence byte, used as the key, and a
                    // count byte that is skipped; profile data starts at byte 14.
                    icc[bytes[start + 12].toInt() and 0xFF] = bytes.copyOfRange(start + 14, end)
                }
                // Segments with a kind are dropped from the output and only named in kinds; all
                // others are copied whole with their marker.
                if (kind == null) out.write(bytes, pos, end - pos) else kinds += kind
                // A new EXIF goes right after SOI, or after a JFIF APP0 right behind it.
                if (pos == 2 && marker == 0xE0 && bytes.startsWith(start, "JFIF\u0000".toByteArray())) exifAt = out.size()
                pos = end
            }
            out.write(bytes, pos, bytes.size - pos)
            val profile = if (icc.isEmpty()) null else iccProfile(icc.values.fold(ByteArray(0)) { a, c -> a + c })
            // The EXIF is parsed from the original bytes, so orientation and artist come from the
            // input even though the copy drops them.
            val exif = if ("exif" in kinds) ExifInterface(ByteArrayInputStream(bytes)) else null
            // Without bit 2 the input is returned untouched, while kinds, author and profile are
            // still reported.
            var result = bytes
            if (flags and 2 != 0) {
                result = out.toByteArray()
                // An image without EXIF counts as normal orientation, so nothing is inserted.
                val orientation = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ?: ExifInterface.ORIENTATION_NORMAL
                if (flags and 1 != 0 && orientation != ExifInterface.ORIENTATION_NORMAL) {
                    val tiff = orientationTiff(orientation)
                    // Length 0xFF 0xE1 header: 2 length bytes + 6 identifier bytes + the 26-byte
                    // TIFF gives 34; one length byte suffices only because the TIFF has a fixed
                    // size.
                    val app1 = byteArrayOf(-1, -31, 0, (tiff.size + 8).toByte()) + "Exif\u0000\u0000".toByteArray() + tiff
                    // exifAt was measured in the stripped output, so the splice lands after SOI or
                    // after a leading JFIF APP0.
                    result = result.copyOfRange(0, exifAt) + app1 + result.copyOfRange(exifAt, result.size)
                }
            }
            return Cleaned(result, "image/jpeg", exif?.getAttribute(ExifInterface.TAG_ARTIST), profile, kinds)
        }

        /**
         * Returns the metadata kind of an APPn or comment segment, or null to keep it. Besides
         * these named cases, APP3 to APP12, APP15 and COM are dropped as extension, while APP14
         * and every non-APP marker stay.
         */
        private fun jpegKind(marker: Int, bytes: ByteArray, start: Int): String? = when (marker) {
            // In APP0 only the extension form is dropped; a JFIF header is kept.
            0xE0 -> if (bytes.startsWith(start, "JFXX\u0000".toByteArray())) "extension" else null
            0xE1 -> when {
                bytes.startsWith(start, "Exif\u0000\u0000".toByteArray()) -> "exif"
                bytes.startsWith(start, "http://ns.adobe.com/xap/1.0/\u0000".toByteArray()) -> "xmp"
                bytes.startsWith(start, "http://ns.adobe.com/xmp/extension/\u0000".toByteArray()) -> "extended_xmp"
                else -> null
            }
            0xE2 -> if (bytes.startsWith(start, "ICC_PROFILE\u0000".toByteArray())) "iccp" else null
            // APP13 is dropped only with this header; any other APP13 is kept.
            0xED -> if (bytes.startsWith(start, "Photoshop 3.0\u0000".toByteArray())) "photoshop" else null
            in 0xE3..0xEC, 0xEF, 0xFE -> "extension"
            else -> null
        }

        // Chunks are checked by their CRC; everything after IEND is copied as it is.
        private fun cleanPng(bytes: ByteArray, flags: Int): Cleaned {
            val kinds = LinkedHashSet<String>()
            val out = ByteArrayOutputStream()
            out.write(bytes, 0, 8)
            // -1 means no IDAT seen yet; a file without IDAT gets no EXIF chunk inserted.
            var exifAt = -1
            var hasExif = false
            var author: String? = null
            var profile: ColorSpace.Named? = null
            var pos = 8
            while (true) {
                // Every chunk needs 12 framing bytes: the length, the type and the CRC.
                require(pos + 12 <= bytes.size) { BROKEN }
                val length = bytes.u32(pos)
                // The comparison is done on the Long, so a length such as 0xFFFFFFFF fails here
                // instead of overflowing when converted to Int below.
                require(length <= bytes.size - pos - 12) { BROKEN }
                val start = pos + 8
                val end = start + length.toInt()
                // The CRC covers type and data, from pos + 4 for length + 4 bytes, but not the
                // length field.
                val crc = CRC32().apply { update(bytes, pos + 4, length.toInt() + 4) }
                require(crc.value == bytes.u32(end)) { BROKEN }
                val type = String(bytes, pos + 4, 4, Charsets.ISO_8859_1)
                val text = if (type == "tEXt" || type == "zTXt" || type == "iTXt") pngText(type, bytes.copyOfRange(start, end)) else null
                val kind = when (type) {
                    "eXIf" -> "exif"
                    "iCCP" -> "iccp"
                    "iTXt" -> if (text!!.first == "XML:com.adobe.xmp") "xmp" else "extension"
                    "tEXt", "zTXt", "tIME" -> "extension"
                    else -> null
                }
                if (type == "eXIf") hasExif = true
                // The first Author text wins; later ones are ignored.
                if (text?.first == "Author" && author == null) author = text.second
                if (type == "iCCP") {
                    val nul = bytes.indexOf(0, start, end)
                    // The iCCP layout is name, NUL, a compression-method byte, then deflated data,
                    // hence nul + 2.
                    profile = iccProfile(inflate(bytes.copyOfRange(nul + 2, end)))
                }
                if (type == "sRGB" && profile == null) profile = ColorSpace.Named.SRGB
                // Recorded in out before the IDAT is written, so the new EXIF chunk goes right
                // before the first IDAT.
                if (type == "IDAT" && exifAt < 0) exifAt = out.size()
                pos = end + 4
                // Kept chunks are copied with their framing: from start - 8 for pos - start + 8,
                // that is length + 12 bytes.
                if (kind == null) out.write(bytes, start - 8, pos - start + 8) else kinds += kind
                // IEND has no kind, so it is copied before the loop stops.
                if (type == "IEND") break
            }
            out.write(bytes, pos, bytes.size - pos)
            val exif = if (hasExif) ExifInterface(ByteArrayInputStream(bytes)) else null
            var result = bytes
            if (flags and 2 != 0) {
                result = out.toByteArray()
                val orientation = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) ?: ExifInterface.ORIENTATION_NORMAL
                // Insertion also needs an IDAT position; without one the copy stays stripped only.
                if (flags and 1 != 0 && orientation != ExifInterface.ORIENTATION_NORMAL && exifAt >= 0) {
                    val tiff = orientationTiff(orientation)
                    val chunk = ByteArrayOutputStream()
                    // One length byte suffices because the TIFF is a fixed 26 bytes.
                    chunk.write(byteArrayOf(0, 0, 0, tiff.size.toByte()) + "eXIf".toByteArray() + tiff)
                    // The CRC starts at offset 4 to skip the length field, covering type and TIFF.
                    val crc = CRC32().apply { update(chunk.toByteArray(), 4, tiff.size + 4) }.value
                    // The CRC's low 32 bits are written big-endian.
                    chunk.write(byteArrayOf((crc shr 24).toByte(), (crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte()))
                    result = result.copyOfRange(0, exifAt) + chunk.toByteArray() + result.copyOfRange(exifAt, result.size)
                }
            }
            // The EXIF artist is preferred over a text chunk's Author.
            return Cleaned(result, "image/png", exif?.getAttribute(ExifInterface.TAG_ARTIST) ?: author, profile, kinds)
        }

        // The keyword and text of a tEXt, zTXt or iTXt chunk.
        private fun pngText(type: String, data: ByteArray): Pair<String, String> {
            // The keyword ends at the first NUL; a chunk without one fails as broken.
            val nul = data.indexOf(0, 0, data.size)
            val keyword = String(data, 0, nul, Charsets.ISO_8859_1)
            return when (type) {
                "tEXt" -> keyword to String(data, nul + 1, data.size - nul - 1, Charsets.ISO_8859_1)
                "zTXt" -> keyword to String(inflate(data.copyOfRange(nul + 2, data.size)), Charsets.ISO_8859_1)
                else -> {
                    // The iTXt layout is keyword, NUL, compression flag, method, language tag,
                    // NUL, translated keyword, NUL, text.
                    require(nul + 3 <= data.size) { BROKEN }
                    val language = data.indexOf(0, nul + 3, data.size)
                    val textStart = data.indexOf(0, language + 1, data.size) + 1
                    val raw = data.copyOfRange(textStart, data.size)
                    // A non-zero compression flag means deflated text; iTXt text is UTF-8.
                    keyword to String(if (data[nul + 1].toInt() != 0) inflate(raw) else raw, Charsets.UTF_8)
                }
            }
        }

        /**
         * Decompression errors become the same broken-image IllegalArgumentException as the
         * structural checks.
         */
        private fun inflate(data: ByteArray): ByteArray = try {
            InflaterInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
        } catch (e: IOException) {
            throw IllegalArgumentException(BROKEN, e)
        }

        // Maps the ICC profile's description (`desc` or `mluc` type) to a named colour space.
        private fun iccProfile(icc: ByteArray): ColorSpace.Named? {
            // The tag count follows the 128-byte header, and each tag-table entry is 12 bytes from
            // offset 132.
            val count = icc.u32(128).toInt()
            // The count must fit the data: a 1000-byte profile allows at most (1000 - 132) / 12 =
            // 72 entries.
            require(count in 0..(icc.size - 132) / 12) { BROKEN }
            val entry = (0 until count).map { 132 + it * 12 }.firstOrNull { icc.startsWith(it, "desc".toByteArray()) }
                ?: return null
            // An offset above Int.MAX_VALUE turns negative in toInt, which the next check rejects.
            val at = icc.u32(entry + 4).toInt()
            require(at >= 0) { BROKEN }
            val text = when {
                icc.startsWith(at, "desc".toByteArray()) -> {
                    // In a desc tag the ASCII length sits at +8 and the text at +12.
                    val length = icc.u32(at + 8).toInt()
                    require(length in 0..icc.size - at - 12) { BROKEN }
                    String(icc, at + 12, length, Charsets.ISO_8859_1)
                }
                icc.startsWith(at, "mluc".toByteArray()) -> {
                    // In an mluc tag, at least one record is required; the first record's length
                    // and offset sit at +20 and +24, relative to the tag.
                    require(icc.u32(at + 8) > 0) { BROKEN }
                    val length = icc.u32(at + 20).toInt()
                    val offset = at + icc.u32(at + 24).toInt()
                    require(length >= 0 && offset >= at && length <= icc.size - offset) { BROKEN }
                    String(icc, offset, length, Charsets.UTF_16BE)
                }
                else -> return null
            }
            // Only the prefix of the description is matched, so trailing text or a NUL does not
            // matter.
            return when {
                text.startsWith("sRGB") -> ColorSpace.Named.SRGB
                text.startsWith("Display P3") -> ColorSpace.Named.DISPLAY_P3
                text.startsWith("Adobe RGB") -> ColorSpace.Named.ADOBE_RGB
                text.startsWith("ProPhoto") || text.startsWith("ROMM") -> ColorSpace.Named.PRO_PHOTO_RGB
                else -> null
            }
        }

        // A big-endian TIFF with one IFD holding only the Orientation tag (0x0112, SHORT).
        private fun orientationTiff(orientation: Int): ByteArray = byteArrayOf(
            77, 77, 0, 42, 0, 0, 0, 8,
            0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, (orientation shr 8).toByte(), orientation.toByte(), 0, 0,
            0, 0, 0, 0
        )

        private fun ByteArray.u16(at: Int): Int {
            // Every read goes through this check, so out-of-range offsets fail as broken rather
            // than with an index error.
            require(at >= 0 && at + 2 <= size) { BROKEN }
            return (this[at].toInt() and 0xFF shl 8) or (this[at + 1].toInt() and 0xFF)
        }

        /**
         * Built from two u16 reads as a Long, so the value stays non-negative.
         */
        private fun ByteArray.u32(at: Int): Long = (u16(at).toLong() shl 16) or u16(at + 2).toLong()

        /**
         * Returns false for out-of-range offsets instead of failing.
         */
        private fun ByteArray.startsWith(at: Int, prefix: ByteArray): Boolean =
            at >= 0 && at + prefix.size <= size && prefix.indices.all { this[at + it] == prefix[it] }

        // The index of the first byte equal to value in [from, to); broken if there is none.
        private fun ByteArray.indexOf(value: Byte, from: Int, to: Int): Int {
            val i = (from until to).firstOrNull { this[it] == value }
            return requireNotNull(i) { BROKEN }
        }
    }
}
