/*
 * Android's Parcelable machinery uses this to rebuild SavedState objects from parcels. When a
 * class loader comes with the call it is handed on to SavedState; otherwise the constructor gets
 * null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Creates saved states from parcels. Kind 8, the only one, makes SavedState. */
@SuppressWarnings("rawtypes")
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel, ClassLoader loader) {
        return new SavedState(parcel, loader);
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return new SavedState(parcel, null);
    }

    @Override
    public Object[] newArray(int size) {
        // This only allocates the array, and its slots stay null until the caller fills them.
        return new SavedState[size];
    }
}
