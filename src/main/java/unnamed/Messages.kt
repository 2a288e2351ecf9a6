/*
 * Encodes and decodes the protocol-buffer wire format: writers emit a tag varint, the field number
 * shifted left three places with the wire type in the low bits, then the value, and SourceInput
 * reads them back field by field. Nested messages are first built into a byte array by message and
 * written as one length-delimited field, and parsers reopen such arrays with inputOf.
 * StateMessage, SelectionMessage and PrefsSerializer each pair a writer with a parser, so both
 * sides must agree on field numbers and types.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

// Protocol-buffer fields over Runner's varint writer (kind 19) and SourceInput.

fun Runner.writeField(field: Int, bytes: ByteArray) {
    // Wire type 2 marks a length-delimited field, so the tag is followed by the byte count; field
    // 5 gives tag 5 shl 3 or 2 = 42.
    writeVarint(field shl 3 or 2)
    writeVarint(bytes.size)
    writeRecord(Bytes(bytes))
}

/**
 * Writing into a fresh buffer lets a nested message be sized before writeField prefixes it with
 * its length.
 */
fun message(write: Runner.() -> Unit): ByteArray = ByteArrayOutputStream().also { Runner(ProtoOutput(it)).write() }.toByteArray()

// Reads fields: a tag, then a varint, eight, four or length-prefixed bytes.
class SourceInput(private val source: BufferedByteSource) {
    // A negative read means the input ended; inside a field that is an error, so it throws.
    private fun byte(): Int = source.readByte().also { if (it < 0) throw EOFException() }

    fun readVarint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            val b = byte()
            // Seven bits per byte, lowest first, while the high bit is set: bytes 0xAC 0x02 give
            // 0x2C or (2 shl 7) = 300.
            result = result or ((b and 0x7f).toLong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
        }
    }

    // Little-endian: byte i is shifted by 8 * i, matching how the float writer stores its bits.
    fun readFixed(count: Int): Long = (0 until count).fold(0L) { acc, i -> acc or (byte().toLong() shl (8 * i)) }

    fun readBytes(): ByteArray = ByteArray(readVarint().toInt()) { byte().toByte() }

    // Calls field(number, value) for each field to the end: a Long for numbers, bytes otherwise.
    fun forEachField(field: (Int, Any) -> Unit) {
        while (true) {
            var b = source.readByte()
            // Ending here, before a tag starts, is the only normal end; an end inside a tag's
            // later bytes throws through byte.
            if (b < 0) return
            var tag = (b and 0x7f).toLong()
            var shift = 7
            while (b and 0x80 != 0) {
                b = byte()
                tag = tag or ((b and 0x7f).toLong() shl shift)
                shift += 7
            }
            // The low three bits are the wire type: tag 42 gives type 2, bytes, and field 42 ushr
            // 3 = 5.
            val value: Any = when ((tag and 7).toInt()) {
                0 -> readVarint()
                1 -> readFixed(8)
                2 -> readBytes()
                5 -> readFixed(4)
                else -> throw IllegalArgumentException("Unknown wire type in tag $tag")
            }
            field((tag ushr 3).toInt(), value)
        }
    }
}

fun interface MessageWriter<T> {
    fun writeTo(outputStream: OutputStream, message: T)
}

fun interface MessageParser<T> {
    fun parse(input: SourceInput): T
}

private fun inputOf(bytes: ByteArray) = SourceInput(BufferedByteSource(bytes.inputStream()))

// A stored state record: four text fields and a payload.
class StateMessage(
    @JvmField val first: String?,
    @JvmField val second: String?,
    @JvmField val third: String?,
    @JvmField val fourth: String?,
    @JvmField val payload: Bytes,
) {
    val writer: MessageWriter<StateMessage> get() = WRITER

    companion object {
        private val WRITER = MessageWriter<StateMessage> { out, m ->
            val runner = Runner(ProtoOutput(out))
            // Null texts and an empty payload are left out; the parser turns absent fields back
            // into null and Bytes.EMPTY.
            listOf(m.first, m.second, m.third, m.fourth).forEachIndexed { i, s -> if (s != null) runner.writeField(i + 1, s.toByteArray()) }
            if (m.payload.size > 0) runner.writeField(5, m.payload.toByteArray())
        }

        @JvmField
        val PARSER = MessageParser { input ->
            val texts = arrayOfNulls<String>(4)
            var payload = Bytes.EMPTY
            // Unknown field numbers are skipped, and a repeated one keeps its last value.
            input.forEachField { n, v -> if (n in 1..4) texts[n - 1] = String(v as ByteArray) else if (n == 5) payload = Bytes(v as ByteArray) }
            StateMessage(texts[0], texts[1], texts[2], texts[3], payload)
        }
    }
}

// A stored selection: its first entry and the others.
data class SelectionMessage(@JvmField val firstEntry: String? = null, @JvmField val moreEntries: Entries? = null) {
    data class Entries(@JvmField val items: List<String>?)

    val writer: MessageWriter<SelectionMessage> get() = WRITER

    companion object {
        private val WRITER = MessageWriter<SelectionMessage> { out, m ->
            val runner = Runner(ProtoOutput(out))
            m.firstEntry?.let { runner.writeField(1, it.toByteArray()) }
            // The other entries go inside field 2 as repeated field 1; null items write nothing
            // and parse back as null Entries.
            m.moreEntries?.items?.let { items -> runner.writeField(2, message { items.forEach { writeField(1, it.toByteArray()) } }) }
        }

        @JvmField
        val PARSER = MessageParser { input ->
            var first: String? = null
            var items: MutableList<String>? = null
            input.forEachField { n, v ->
                if (n == 1) first = String(v as ByteArray)
                if (n == 2) {
                    // Each field 2 appends to the same list, so split copies join in order.
                    val list = items ?: ArrayList<String>().also { items = it }
                    inputOf(v as ByteArray).forEachField { _, item -> list += String(item as ByteArray) }
                }
            }
            SelectionMessage(first, items?.let { Entries(it) })
        }
    }
}

/**
 * The settings file: one entry (name, value) per setting, each value tagged by its type: 1
 * boolean, 2 float, 3 int, 4 long, 5 string, 6 string set.
 */
object PrefsSerializer : ValueSerializer {
    override fun getDefaultValue(): Any = PreferenceMap(LinkedHashMap(), true)

    override fun writeTo(outputStream: OutputStream, value: Any?) {
        val out = Runner(ProtoOutput(outputStream))
        // Each setting becomes a field 1 holding its name as field 1 and a typed value message as
        // field 2.
        for ((key, v) in (value as PreferenceMap).asMap()) {
            out.writeField(1, message {
                writeField(1, key.name.toByteArray())
                writeField(2, message {
                    // The value's field number names its type; Boolean, Int and Long use wire type
                    // 0, Float wire type 5 with its raw bits low byte first.
                    when (v) {
                        is Boolean -> { writeVarint(1 shl 3); writeVarint(if (v) 1 else 0) }
                        is Float -> { writeVarint(2 shl 3 or 5); writeRecord(Bytes(ByteArray(4) { (v.toRawBits() ushr (8 * it)).toByte() })) }
                        is Int -> { writeVarint(3 shl 3); writeVarint(v) }
                        is Long -> { writeVarint(4 shl 3); writeVarlong(v) }
                        is String -> writeField(5, v.toByteArray())
                        is Set<*> -> writeField(6, message { v.forEach { writeField(1, it.toString().toByteArray()) } })
                        else -> throw IllegalArgumentException("Unsupported setting type: $v")
                    }
                })
            })
        }
    }

    override fun readFrom(inputStream: InputStream): Any {
        val map = LinkedHashMap<PreferenceKey<*>, Any?>()
        SourceInput(BufferedByteSource(inputStream)).forEachField { _, entry ->
            var name = ""
            var value: Any? = null
            inputOf(entry as ByteArray).forEachField { n, v ->
                if (n == 1) name = String(v as ByteArray)
                if (n == 2) inputOf(v as ByteArray).forEachField { type, raw ->
                    value = when (type) {
                        // Numbers come back as Long: type 1 is true when nonzero, 2 takes the low
                        // 32 bits as float bits, 3 truncates to Int.
                        1 -> raw as Long != 0L
                        2 -> Float.fromBits((raw as Long).toInt())
                        3 -> (raw as Long).toInt()
                        4 -> raw
                        5 -> String(raw as ByteArray)
                        else -> LinkedHashSet<String>().also { set -> inputOf(raw as ByteArray).forEachField { _, s -> set += String(s as ByteArray) } }
                    }
                }
            }
            // Keys are equal by name, so a later entry with the same name replaces an earlier one.
            map[PreferenceKey<Any?>(name)] = value
        }
        // Frozen, so set on the result throws.
        return PreferenceMap(map, true)
    }
}
