/*
 * Checks that RateLimitedExecutor holds a PermitSemaphore permit around each decode. Eight
 * concurrent decodes must never exceed the two permits, and every permit must be returned
 * afterwards.
 */
package unnamed

import android.graphics.BitmapFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RateLimitTest {
    // Eight decodes under two permits: never more than two at a time, and both permits come back.
    @Test
    fun decodesWaitForAPermit() = runBlocking {
        val permits = PermitSemaphore(2)
        val running = AtomicInteger()
        val peak = AtomicInteger()
        val decodes = (1..8).map {
            async(Dispatchers.Default) {
                val executor = RateLimitedExecutor(Accessor {
                    // Records the most decodes running at once. The 30 ms sleep makes the eight
                    // overlap, so the peak reaches the permit limit.
                    peak.accumulateAndGet(running.incrementAndGet(), ::maxOf)
                    Thread.sleep(30)
                    running.decrementAndGet()
                    // Any readable stream serves as input here, since the decoded result is not
                    // checked.
                    javaClass.getResourceAsStream("/robolectric.properties")!!
                }, BitmapFactory.Options(), permits, Dispatchers.IO)
                // execute receives the raw continuation. runCatching keeps a failed decode from
                // failing the test, so only the counts are checked.
                runCatching { suspendCoroutineUninterceptedOrReturn<Any?> { executor.execute(it) } }
            }
        }
        decodes.awaitAll()
        assertEquals(2, peak.get())
        assertEquals(2, permits.available)
    }
}
