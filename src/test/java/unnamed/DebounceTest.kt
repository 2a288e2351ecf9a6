/*
 * Checks that debounce passes on an upstream value only when no newer value arrives within the
 * timeout the selector returns.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebounceTest {
    @Test
    fun emitsOnlyValuesFollowedByAQuietTimeout() = runBlocking {
        val up = flow {
            emit(1); delay(10); emit(2); delay(100)
            emit(3); emit(null); delay(100); emit(5)
        }
        // With a 50 ms timeout: 1 is replaced after 10 ms, and 2 waits 100 ms, so 2 is kept. 3 is
        // replaced at once by null, and null waits 100 ms, so null is kept. 5 ends the flow and is
        // kept. The result is 2, null, 5.
        assertEquals(listOf(2, null, 5), up.debounce { 50L }.toList())
    }

    @Test
    fun zeroTimeoutEmitsAtOnceAndNegativeFails() = runBlocking {
        // A zero timeout lets every value through, and a negative one fails with
        // IllegalArgumentException when collected.
        assertEquals(listOf(1, 2, 3), flowOf<Any?>(1, 2, 3).debounce { 0L }.toList())
        val e = assertThrows(IllegalArgumentException::class.java) {
            runBlocking { flowOf<Any?>(1).debounce { -1L }.toList() }
        }
        assertEquals("Debounce timeout should not be negative", e.message)
    }
}
