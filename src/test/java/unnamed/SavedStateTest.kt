package unnamed

import android.os.Parcel
import android.view.AbsSavedState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedStateTest {
    @Test
    fun roundTripsThroughItsCreator() {
        val parcel = Parcel.obtain()
        SavedState(AbsSavedState.EMPTY_STATE).apply { selectedIndex = 5; expanded = true }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val back = SavedState.CREATOR.createFromParcel(parcel)
        assertEquals(5, back.selectedIndex)
        assertTrue(back.expanded)
        // Any stored non-zero int reads as expanded.
        val raw = Parcel.obtain()
        raw.writeParcelable(null, 0)
        raw.writeInt(2)
        raw.writeInt(7)
        raw.setDataPosition(0)
        assertTrue(SavedState.CREATOR.createFromParcel(raw).expanded)
    }
}
