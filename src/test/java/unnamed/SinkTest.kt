package unnamed

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SinkTest {
    private fun buffer(vararg parts: ByteArray) = Buffer().apply {
        for (p in parts.reversed()) head = Segment(p, 0, p.size).also { it.next = head }
        size = parts.sumOf { it.size }.toLong()
    }

    @Test
    fun plainSinkWritesFromTheHeadAndChecksTheCount() {
        val out = ByteArrayOutputStream()
        val sink = WrappedSink(out, Timeout.NONE)
        val source = buffer("hello".toByteArray(), " world".toByteArray())
        sink.write(8, source)
        assertEquals("hello wo", out.toString())
        assertEquals(3L, source.size)
        assertEquals(3, source.head!!.pos)
        val e = assertThrows(ArrayIndexOutOfBoundsException::class.java) { sink.write(99, source) }
        assertEquals("size=3 offset=0 byteCount=99", e.message)
    }

    @Test
    fun timedSinkWritesInWindowsAndReportsASlowWrite() {
        val out = ByteArrayOutputStream()
        val windows = ArrayList<Int>()
        val timeout = object : AsyncTimeout(0) {
            override fun enter() {
                windows += out.size()
                super.enter()
            }
        }
        val source = buffer(*Array(12) { ByteArray(8192) }, ByteArray(1696))
        WrappedSink(timeout, WrappedSink(out, Timeout.NONE)).write(100000, source)
        assertEquals(listOf(0, 65536), windows)
        assertEquals(100000, out.size())
        assertEquals(0L, source.size)
        assertNull(source.head)

        val slow = object : OutputStream() {
            override fun write(b: Int) = Unit
            override fun write(b: ByteArray, off: Int, len: Int) = Thread.sleep(20)
        }
        val e = assertThrows(InterruptedIOException::class.java) {
            WrappedSink(AsyncTimeout(5), WrappedSink(slow, Timeout.NONE)).write(3, buffer("abc".toByteArray()))
        }
        assertEquals("timeout", e.message)
    }

    @Test
    fun discardingSinkCursorAndRepositoryClose() {
        val source = buffer("abc".toByteArray(), "def".toByteArray())
        DiscardingSink().write(4, source)
        assertEquals(2L, source.size)

        val cursor = BufferCursor().apply { buffer = Buffer() }
        cursor.close()
        val e = assertThrows(IllegalStateException::class.java) { cursor.close() }
        assertEquals("not attached to a buffer", e.message)

        fun repository(failure: Exception) = object : Repository() {
            override fun contentType(): MediaType? = null
            override fun contentLength() = 0L
            override fun bufferedSource() = object : BufferedSource {
                override fun close() = throw failure
            }
            override fun charStream(): CoroutineBuilders? = null
        }
        repository(IOException("gone")).close()
        assertThrows(IllegalStateException::class.java) { repository(IllegalStateException()).close() }
    }
}
