/*
 * Tests the cache's text record of ResponseMetadata, its parse errors, the header list's name
 * checks and removal, and CacheEditor's commit. Records are written through a BufferedSink and
 * parsed back from a RealBufferedSource made from a string.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.util.AbstractMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheEntryTest {
    private fun source(text: String) = RealBufferedSource(Streams.source(text.byteInputStream()))

    /**
     * Reads every header in index order as name and value pairs.
     */
    private fun pairs(h: HeaderList) = (0 until h.size()).map { h.name(it) to h.value(it) }

    @Test
    fun metadataRecordRoundTrips() {
        val headers = Headers(arrayOf("Content-Type", "image/png", "Cache-Control", "no-cache"))
        val out = ByteArrayOutputStream()
        ResponseMetadata(Response(1000, 2000, "TLSv1.3", headers)).writeTo(BufferedSink(out))
        val record = out.toString("UTF-8")
        // The lines are the sent time, the received time, 1 for TLS, the header count 2, then one
        // "Name: value" line per header.
        assertEquals("1000\n2000\n1\n2\nContent-Type: image/png\nCache-Control: no-cache\n", record)

        val read = ResponseMetadata(source(record))
        assertEquals(1000L, read.sentRequestMillis)
        assertEquals(2000L, read.receivedResponseMillis)
        assertTrue(read.tls)
        assertEquals(listOf("Content-Type" to "image/png", "Cache-Control" to "no-cache"), pairs(read.headers))
        assertEquals("no-cache", read.cacheControl.value)
        // The headers hold no Vary entry, so varyHeaders has no value.
        assertNull(read.varyHeaders.value)
    }

    @Test
    fun badRecordsFail() {
        // The count says one header follows, and a line without a colon is rejected.
        val e = assertThrows(IllegalArgumentException::class.java) { ResponseMetadata(source("1\n2\n0\n1\nNoColon\n")) }
        assertEquals("Unexpected header: NoColon", e.message)
        // The last field lacks its newline, so reading it hits the end of input.
        assertThrows(EOFException::class.java) { ResponseMetadata(source("1\n2\n0\n0")) }
    }

    @Test
    fun headerListChecksNamesAndRemovesEveryCase() {
        val list = Runner(4)
        // The value " 1 " is read back trimmed, as "1".
        list.addHeader("A", " 1 ")
        list.checkAndAddHeader("b", "2")
        list.addHeader("a", "3")
        var e = assertThrows(IllegalArgumentException::class.java) { list.checkAndAddHeader("bad name", "x") }
        // 0x20 is the space at index 3 of "bad name".
        assertEquals("Unexpected char 0x20 at 3 in header name: bad name", e.message)
        e = assertThrows(IllegalArgumentException::class.java) { list.checkAndAddHeader("", "x") }
        assertEquals("name is empty", e.message)

        // A copy taken before the removal keeps all three headers.
        val before = list.toHeaders()
        // The removal ignores case, so both "A" and "a" go.
        list.removeHeader("a")
        assertEquals(listOf("b" to "2"), pairs(list.toHeaders()))
        assertEquals(listOf("A" to "1", "b" to "2", "a" to "3"), pairs(before))
    }

    @Test
    fun editorCommitGivesTheStoredSnapshot() {
        val cache = HashMap<String, Any?>()
        // Committing puts "v" under "k" in the map and returns a handle whose snapshot is "v"; a
        // null value gives no handle.
        val handle = Runner(0, CacheEditor(cache, AbstractMap.SimpleEntry("k", "v"))).getCachedEntry()
        assertEquals("v", handle!!.snapshot)
        assertEquals("v", cache["k"])
        assertNull(Runner(0, CacheEditor(cache, AbstractMap.SimpleEntry<String, Any?>("n", null))).getCachedEntry())
    }
}
