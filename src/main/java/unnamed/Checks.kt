package unnamed

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.Objects

// Throw helpers shared by the state machines: each one throws, so nothing after a call runs.
object Errors {
    @JvmStatic
    fun ioException(message: String): Nothing = throw IOException(message)

    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun nullPointer(message: String): Nothing = throw NullPointerException(message)
}

object BooleanUtils {
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = Objects.equals(a, b)

    @JvmStatic
    fun hasBaseContext(context: Context?): Boolean = context is ContextWrapper && context.baseContext != null

    @JvmStatic
    fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
        // The or of offset and byteCount is negative when either one is. size - offset avoids the
        // overflow of offset + byteCount. For example, size 10, offset 0, byteCount 11 throws.
        if (offset or byteCount < 0 || offset > size || size - offset < byteCount) {
            throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
        }
    }
}

object UriChecks {
    @JvmStatic
    fun isNotEmpty(uri: Uri?): Boolean = uri != null && uri != Uri.EMPTY

    // A usable location: not empty, and a document or a file.
    @JvmStatic
    fun isValid(uri: Uri?): Boolean = isNotEmpty(uri) && (uri!!.scheme == "content" || uri.scheme == "file")

    // Only the app's own temporary files may be deleted after a failure, never a user's file.
    @JvmStatic
    fun isCleanable(uri: Uri?): Boolean {
        // Anything but a file URI with a path gives false.
        val path = uri?.takeIf { it.scheme == "file" }?.path ?: return false
        val tmp = File(System.getProperty("java.io.tmpdir")!!).canonicalFile
        // Canonical paths resolve ".." and symbolic links, and File.startsWith compares whole path
        // parts, so a sibling such as "/tmpx" of "/tmp" is not inside.
        return File(path).canonicalFile.startsWith(tmp)
    }
}
