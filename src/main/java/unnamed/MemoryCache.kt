package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.LruCache
import java.lang.ref.WeakReference
import java.util.EventListener
import java.util.Locale

// The image loader's requests, cache keys and memory cache, as Runner's loader members (kind 11)
// and LifecycleBitmapLoader use them.

/** Keeps its memory cache lazily; [data] holds the load steps, run in order by a BitmapLoaderHelper. */
class ImageLoaderImpl(
    val memoryCacheLazy: Lazy<MemoryCacheImpl?>,
    val components: Components,
    val data: List<suspend (BitmapLoaderHelper) -> Any?>,
) {
    /** Each keyer is a pair of a Keyer and the Class of data it keys. */
    class Components(val keyers: List<Pair<Any?, Any?>>)
}

/** Makes the memory-cache key of some data, or null when it has none. */
fun interface Keyer {
    fun key(data: Any, options: LoadOptions): String?
}

class RequestService {
    companion object {
        /** A HARDWARE bitmap cannot be drawn into or read back, so only it is refused. */
        fun isConfigValid(request: LoadRequest, config: Bitmap.Config): Boolean = config != Bitmap.Config.HARDWARE
    }
}

/** Strongly held bitmaps up to [maxBytes], and weakly held ones by key. */
class MemoryCacheImpl(maxBytes: Int) {
    val strongCache = object : LruCache<CacheKey, CachedValue>(maxBytes) {
        // Sized in bytes, so maxBytes bounds memory rather than entry count; a 100x100 ARGB_8888
        // bitmap counts 40,000.
        override fun sizeOf(key: CacheKey, value: CachedValue) = value.bitmap.allocationByteCount
    }

    /** Callers lock on it while they read or change it. */
    val weakCache = WeakCache()

    class WeakCache {
        val keyedEntries = LinkedHashMap<CacheKey, ArrayList<WeakEntry>>()

        /** Lookups since the last [cleanUp]. */
        var operationCount = 0

        /** Drops entries whose bitmap was collected, then keys left with none. */
        fun cleanUp() {
            operationCount = 0
            val lists = keyedEntries.values.iterator()
            while (lists.hasNext()) {
                val list = lists.next()
                // Dead references go first; a key is dropped only once its list is empty, so live
                // entries under it stay.
                list.removeAll { it.bitmapRef.get() == null }
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // map being walked.
                if (list.isEmpty()) lists.remove()
            }
        }
    }
}

class WeakEntry(val bitmapRef: WeakReference<Bitmap>, val extras: Map<String, Any?>)

data class CachedValue(val bitmap: Bitmap, val extras: Map<String, Any?>)

/** Equal keys find the same cache entry. */
data class CacheKey(val key: String, val extras: Map<Any?, Any?>)

class LoadRequest(
    val context: Context,
    val memoryCachePolicy: CachePolicy,
    val transformations: List<Any?>,
    val parameters: Parameters,
) {
    enum class CachePolicy(val readEnabled: Boolean) { ENABLED(true), DISABLED(false) }

    class Parameters(val entryMap: Map<String, Any?>)
}

class LoadOptions(val size: TargetSize)

typealias LoadListener = EventListener

/** A null dimension is unbounded; [ORIGINAL] asks for the image's own size. */
data class TargetSize(val width: PixelDimension?, val height: PixelDimension?) {
    companion object {
        val ORIGINAL = TargetSize(null, null)
    }
}

data class PixelDimension(val px: Int)

enum class ScaleMode { FIT, FILL }

object SizeMath {
    fun areEqual(a: Any?, b: Any?): Boolean = a == b

    /** The scale from source to destination: FILL covers both sides, FIT fits inside them. */
    fun sizeMultiplier(srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int, scale: ScaleMode): Double {
        // A 4000x3000 source into 1000x1000 gives 0.25 across and 0.333 down: FIT takes 0.25
        // (1000x750), FILL takes 0.333 (1333x1000).
        val widthPercent = dstWidth.toDouble() / srcWidth
        val heightPercent = dstHeight.toDouble() / srcHeight
        return when (scale) {
            ScaleMode.FILL -> maxOf(widthPercent, heightPercent)
            ScaleMode.FIT -> minOf(widthPercent, heightPercent)
        }
    }
}

object RequestChecks {
    /** The targets are scaling image views, so a size near the requested one will do. */
    fun allowInexactSize(request: LoadRequest): Boolean = true
}

object Failures {
    fun fail(): Nothing = throw UnsupportedOperationException("not supported by the memory cache")

    fun failWith(message: String): Nothing = throw IllegalArgumentException(message)
}

object Formatting {
    /**
     * Locale.US keeps digits and separators the same whatever the device locale.
     */
    fun format(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)
}

data class LoadSuccess(
    val drawable: Drawable,
    val request: LoadRequest,
    val dataSource: DataOrigin,
    val memoryCacheKey: CacheKey,
    val diskCacheKey: String?,
    val isSampled: Boolean,
    val isPlaceholderCached: Boolean,
)

enum class DataOrigin { MEMORY_CACHE }

/**
 * One link of the load chain: [await] runs the step at [index] with the next link, which carries
 * the given request.
 */
class BitmapLoaderHelper(
    val initialRequest: LoadRequest,
    val steps: List<suspend (BitmapLoaderHelper) -> Any?>,
    val index: Int,
    val request: LoadRequest,
    val size: TargetSize,
    val options: LoadOptions,
    val isPlaceholderCached: Boolean,
) {
    /**
     * Each call builds the next link with index + 1. A step that calls await runs the following
     * step; calling it from the last step throws IndexOutOfBoundsException.
     */
    suspend fun await(request: LoadRequest): Any? =
        steps[index](BitmapLoaderHelper(initialRequest, steps, index + 1, request, size, options, isPlaceholderCached))
}

typealias InterceptorChain = BitmapLoaderHelper
typealias LoadOwner = LoadRequest
typealias LoadTarget = TargetSize
typealias LoadSource = ImageLoaderImpl
