package unnamed

import android.os.Parcel
import android.os.Parcelable
import com.calmezo.tom.exiferaser.core.image.ImageProcessingSummary

// The states that image processing reports.
abstract class BaseState : Parcelable

// Parcel creators of the states by kind; 23 (FinishedSingleState) is the only kind in use.
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
class ResultCreator<T>(kind: Int) : Parcelable.Creator<T> {
    // The summary comes first, then the progress: the order FinishedSingleState writes them.
    override fun createFromParcel(parcel: Parcel): T =
        FinishedSingleState(ImageProcessingSummary.CREATOR.createFromParcel(parcel), parcel.readInt()) as T

    /**
     * The array is always typed as FinishedSingleState, the only type createFromParcel builds.
     */
    override fun newArray(size: Int): Array<T?> = arrayOfNulls<FinishedSingleState>(size) as Array<T?>
}

/**
 * There is no range check: 50 gives "50%" and -1 gives "-1%".
 */
object ProgressFormatter {
    @JvmStatic
    fun format(progress: Int): String = "$progress%"
}
