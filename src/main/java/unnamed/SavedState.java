/*
 * View saved state that adds a selected index and an expanded flag to the superclass state.
 * writeToParcel writes the superclass part, then the index, then the flag as 1 or 0, and the
 * parcel constructor reads them back in that order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

public final class SavedState extends AbsSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator(8);
    public int selectedIndex;
    public boolean expanded;

    public SavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);

        selectedIndex = parcel.readInt();
        expanded = parcel.readInt() != 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        out.writeInt(this.selectedIndex);
        out.writeInt(this.expanded ? 1 : 0);
    }

    public SavedState(Parcelable superState) {
        super(superState);

    }
}
