package unnamed


// The pieces of a cache entry's metadata (ResponseMetadata) and of a cache editor's commit.

/** Header pairs in order, kept as alternating names and values. */
class Headers(private val namesAndValues: Array<String>) {
    /**
     * The count is half the array; an odd-length array drops its last name.
     */
    fun size(): Int = namesAndValues.size / 2

    /**
     * The index counts pairs: index 1 reads entries 2 and 3.
     */
    fun name(index: Int): String = namesAndValues[index * 2]

    fun value(index: Int): String = namesAndValues[index * 2 + 1]
}

typealias HeaderList = Headers

/** A received response; [handshake] is null when it came without TLS. */
class Response(
    @JvmField val sentRequestAtMillis: Long,
    @JvmField val receivedResponseAtMillis: Long,
    @JvmField val handshake: Any?,
    @JvmField val headers: Headers,
)

object Strings {
    /** The mask is the default-argument mask of the call site: ignoreCase stays false. */
    @JvmStatic
    fun indexOfChar(text: String, char: Char, start: Int, mask: Int): Int = text.indexOf(char, start, false)

    @JvmStatic
    fun trimString(text: String): CharSequence = (text as CharSequence).trim()
}

/** An open edit of [entry] in [cache]; the cache is also the lock that commits take. */
class CacheEditor(val cache: MutableMap<String, Any?>, val entry: Map.Entry<String, Any?>) {
    /** A successful edit stores the entry; a failed one leaves the cache as it was. */
    fun complete(success: Boolean) {
        // A null value is stored as null; the key is not removed.
        if (success) cache[entry.key] = entry.value
    }
}

/** A committed entry's value, as read back after the commit. */
class SnapshotHandle(val snapshot: Any)
