package unnamed

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream

// Byte I/O for the loader's cache files and the settings store: buffers of segments, sinks,
// timeouts, and line and byte streams.

/** A run of bytes: data[pos until limit] is unread. Segments of a buffer form a singly linked list. */
class Segment(@JvmField val data: ByteArray, @JvmField var pos: Int, @JvmField var limit: Int) {
    @JvmField
    var next: Segment? = null

    /** Unlinks this segment and returns the one that followed it. */
    fun pop(): Segment? {
        val result = next
        next = null
        return result
    }
}

/** Takes back used-up segments. There is no pool to refill, so a segment is only cleared. */
object SegmentPool {
    @JvmStatic
    fun recycle(segment: Segment) {
        segment.next = null
        segment.pos = 0
        segment.limit = 0
    }
}

/** Bytes held in a list of segments; [size] is the sum of their unread bytes. */
class Buffer {
    @JvmField
    var size = 0L

    @JvmField
    var head: Segment? = null

    /** Drops the first [byteCount] bytes; there must be that many. */
    fun skip(byteCount: Long) {
        // Checked up front, so too large a count throws ArrayIndexOutOfBoundsException before any
        // byte is dropped, and head!! below never meets null.
        BooleanUtils.checkOffsetAndCount(size, 0L, byteCount)
        var left = byteCount
        while (left > 0L) {
            val segment = head!!
            // Takes the smaller of what is left and what this segment holds. For example, 10 left
            // and pos 4, limit 8 drops 4, leaving 6 for the next segment.
            val n = minOf(left, (segment.limit - segment.pos).toLong()).toInt()
            segment.pos += n
            size -= n
            left -= n
            if (segment.pos == segment.limit) {
                // Pops before recycling, because recycle clears next and the rest of the list
                // would be lost.
                head = segment.pop()
                SegmentPool.recycle(segment)
            }
        }
    }
}

/** No deadline: only an interrupted thread stops the work. */
open class Timeout {
    fun throwIfReached() {
        // Only interruption is checked; there is no deadline to reach.
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("interrupted")
    }

    companion object {
        @JvmField
        val NONE = Timeout()
    }
}

/**
 * Times each call between [enter] and [exit]: a call that took longer than [timeoutMillis]
 * (0 means no limit) counts as timed out.
 */
open class AsyncTimeout(private val timeoutMillis: Long) : Timeout() {
    /**
     * One start time per instance, so enter/exit pairs on the same timeout must not overlap.
     */
    private var enteredAt = 0L

    open fun enter() {
        enteredAt = System.nanoTime()
    }

    /** True if the time since [enter] passed the timeout. */
    fun exit(): Boolean =
        timeoutMillis > 0L && System.nanoTime() - enteredAt > timeoutMillis * 1_000_000L

    fun newTimeoutException(cause: IOException?): IOException {
        val e = InterruptedIOException("timeout")
        if (cause != null) e.initCause(cause)
        return e
    }
}

/** Takes bytes from the head of a buffer. */
interface DataSink {
    fun timeout(): Timeout

    fun flush()

    fun close()

    /** Moves the first [byteCount] bytes out of [source]. */
    fun write(byteCount: Long, source: Buffer)
}

interface BufferedSource : Closeable

/** Reads bytes from a stream; see [Streams.source]. */
class RealBufferedSource(private val source: InputStream) : BufferedSource {
    /**
     * Reads one line ending in '\n' and drops the '\n' and a '\r' just before it. End of input
     * before the '\n', or more than [limit] bytes before it, throws EOFException.
     */
    fun readUtf8LineStrict(limit: Long): String {
        val line = ByteArrayOutputStream()
        var count = 0L
        while (true) {
            val b = source.read()
            // Input that ends inside a line throws; a partial last line is never returned.
            if (b == -1) throw EOFException("\\n not found: size=$count")
            if (b == '\n'.code) break
            // Tested after the '\n' check, so a line of exactly limit bytes passes. With limit 3,
            // "abc\n" reads but "abcd\n" throws, and a '\r' counts toward the limit.
            if (count == limit) throw EOFException("\\n not found: limit=$limit")
            line.write(b)
            count++
        }
        val bytes = line.toByteArray()
        // Only one '\r' directly before the '\n' is dropped; a '\r' anywhere else stays in the
        // text.
        val end = if (bytes.isNotEmpty() && bytes.last() == '\r'.code.toByte()) bytes.size - 1 else bytes.size
        return String(bytes, 0, end, Charsets.UTF_8)
    }

    // The next byte, or -1 at the end.
    fun readByte(): Int = source.read()

    override fun close() = source.close()
}

typealias BufferedByteSource = RealBufferedSource

object Streams {
    /** The stream read in blocks, so that byte-wise reads stay cheap. */
    @JvmStatic
    fun source(input: InputStream): InputStream = BufferedInputStream(input)
}

/** Writes bytes, numbers and text to an OutputStream; its IOExceptions pass on. */
class BufferedSink(private val out: OutputStream) {
    fun writeByte(b: Int) = out.write(b)

    /**
     * Writes the held array itself; the stream must not keep or change it.
     */
    fun writeBytes(bytes: Bytes) = out.write(bytes.data)

    fun writeUtf8(s: String) = out.write(s.toByteArray(Charsets.UTF_8))

    /** The number in decimal digits, e.g. -12 as "-12". */
    fun writeDecimalLong(v: Long) = writeUtf8(v.toString())
}

typealias ProtoOutput = BufferedSink

/** An immutable byte string. */
class Bytes(data: ByteArray) {
    /**
     * Copied on the way in and on the way out, so neither the caller's array nor a returned one
     * can change these bytes.
     */
    internal val data = data.copyOf()

    val size: Int
        get() = data.size

    fun toByteArray(): ByteArray = data.copyOf()

    companion object {
        @JvmField
        val EMPTY = Bytes(ByteArray(0))
    }
}

object Util {
    /** Closes [closeable], ignoring checked exceptions; a RuntimeException passes on. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable) {
        try {
            closeable.close()
        } catch (e: RuntimeException) {
            // Rethrown here first, because the Exception clause below would otherwise swallow it
            // too.
            throw e
        } catch (_: Exception) {
        }
    }
}

object Logger {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}

/** A body's content type; nothing reads it yet. */
class MediaType

/** The source that a [SourceProvider] wraps. */
interface DelegateSource
