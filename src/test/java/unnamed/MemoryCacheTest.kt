/*
 * Exercises Runner's memory-cache path over a MemoryCacheImpl. It builds a CacheKey through the
 * keyer registered for the data's class, decides whether a strong-cache entry suits the requested
 * size, and turns a hit into a success result. It also finds live entries in the weak cache and
 * clears dead ones on a periodic cleanup.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemoryCacheTest {
    /**
     * 64 shl 20 is 67,108,864, the size given to the cache.
     */
    private val cache = MemoryCacheImpl(64 shl 20)
    /**
     * Pairs a keyer that keys by the data's toString with Uri, so only Uri data gets a key.
     */
    private val keyer = Pair<Any?, Any?>(Keyer { data, _ -> data.toString() }, Uri::class.java)
    private val runner = Runner(ImageLoaderImpl(lazyOf(cache), ImageLoaderImpl.Components(listOf(keyer)), emptyList()), RequestService())
    private val key = CacheKey("content://media/1", EmptyMap.INSTANCE)
    private val listener = object : LoadListener {}
    /**
     * Extras that mark a cached bitmap as sampled.
     */
    private val sampled = mapOf("coil#is_sampled" to true)

    private fun request(
        policy: LoadRequest.CachePolicy = LoadRequest.CachePolicy.ENABLED,
        transformations: List<Any?> = emptyList(),
        parameters: Map<String, Any?> = emptyMap(),
    ) = LoadRequest(RuntimeEnvironment.getApplication(), policy, transformations, LoadRequest.Parameters(parameters))

    private fun size(w: Int, h: Int) = TargetSize(PixelDimension(w), PixelDimension(h))

    private fun bitmap(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    private fun find(size: TargetSize, request: LoadRequest = request()) =
        runner.findCachedBitmap(request, key, size, ScaleMode.FIT)

    @Test
    fun keyComesFromTheKeyerOfTheDataClass() {
        val uri = Uri.parse("content://media/1")
        val options = LoadOptions(size(200, 100))
        val made = runner.newCacheKey(request(), uri, options, listener)
        assertEquals(key, made)
        assertSame(EmptyMap.INSTANCE, made!!.extras)
        // A String has no keyer, so no key is made.
        assertNull(runner.newCacheKey(request(), "no keyer for a String", options, listener))
        // A request with transformations or parameters makes newCacheKey throw
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException::class.java) {
            runner.newCacheKey(request(transformations = listOf("blur")), uri, options, listener)
        }
        assertThrows(UnsupportedOperationException::class.java) {
            runner.newCacheKey(request(parameters = mapOf("p" to 1)), uri, options, listener)
        }
    }

    @Test
    fun strongEntryMustSuitTheTargetSize() {
        val hit = CachedValue(bitmap(400, 200), mapOf("coil#disk_cache_key" to "disk/1"))
        cache.strongCache.put(key, hit)
        // An unsampled 400x200 bitmap serves both a 200x100 target and the original size.
        assertSame(hit, find(size(200, 100)))
        assertSame(hit, find(TargetSize.ORIGINAL))

        // The result reports memory-cache origin, wraps the cached bitmap and takes the disk key
        // from the extras. isSampled is false because the extras lack the sampled flag.
        val result = Runner.toSuccessResult(null, request(), key, hit)
        assertEquals(DataOrigin.MEMORY_CACHE, result.dataSource)
        assertSame(hit.bitmap, (result.drawable as BitmapDrawable).bitmap)
        assertEquals("disk/1", result.diskCacheKey)
        assertFalse(result.isSampled)
        assertFalse(result.isPlaceholderCached)

        // A sampled bitmap is neither the original nor to be scaled up.
        cache.strongCache.put(key, CachedValue(bitmap(400, 200), sampled))
        // A sampled bitmap cannot stand for the original size.
        assertNull(find(TargetSize.ORIGINAL))
        cache.strongCache.put(key, CachedValue(bitmap(800, 400), sampled))
        // Serving 1600x800 from a sampled 800x400 would mean scaling up by 2, so there is no hit.
        assertNull(find(size(1600, 800)))

        // With caching disabled the lookup returns null without touching the strong cache, so hits
        // plus misses stay unchanged.
        val lookups = cache.strongCache.hitCount() + cache.strongCache.missCount()
        assertNull(find(size(800, 400), request(LoadRequest.CachePolicy.DISABLED)))
        assertEquals(lookups, cache.strongCache.hitCount() + cache.strongCache.missCount())
    }

    @Test
    fun weakEntryIsFoundAndTheEleventhLookupCleansUp() {
        val live = bitmap(10, 10)
        val dead = WeakReference(bitmap(10, 10)).apply { clear() }
        val weak = cache.weakCache
        // Under one key, a dead sampled entry comes before a live one. A second key holds only a
        // dead entry.
        weak.keyedEntries[key] = arrayListOf(WeakEntry(dead, sampled), WeakEntry(WeakReference(live), emptyMap()))
        val other = CacheKey("content://media/2", EmptyMap.INSTANCE)
        weak.keyedEntries[other] = arrayListOf(WeakEntry(dead, emptyMap()))

        // The first ten lookups skip the dead entry but leave it in place.
        repeat(10) { assertSame(live, find(TargetSize.ORIGINAL)!!.bitmap) }
        assertEquals(2, weak.keyedEntries[key]!!.size)
        // The eleventh lookup cleans up: the dead entry goes, the key holding only dead entries is
        // removed, and the operation count resets to 0.
        assertSame(live, find(TargetSize.ORIGINAL)!!.bitmap)
        assertEquals(1, weak.keyedEntries[key]!!.size)
        assertFalse(other in weak.keyedEntries)
        assertEquals(0, weak.operationCount)
    }
}
