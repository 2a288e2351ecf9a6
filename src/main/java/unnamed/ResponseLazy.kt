package unnamed

/**
 * The lazily read headers of a ResponseMetadata: kind 0 gives the Cache-Control value, kind 1 the
 * Vary value, each the last one by that name (any case), or null.
 */
class ResponseLazy(private val metadata: ResponseMetadata, private val kind: Int) : () -> String? {
    override fun invoke(): String? {
        // Any kind other than 0 reads Vary.
        val name = if (kind == 0) "Cache-Control" else "Vary"
        val headers = metadata.headers
        // The search runs from the end, so with two Vary lines the second one is the answer.
        for (i in headers.size() - 1 downTo 0) {
            if (headers.name(i).equals(name, ignoreCase = true)) return headers.value(i)
        }
        return null
    }
}
