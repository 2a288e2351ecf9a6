/*
 * Parcelable state holding an image processing summary and an integer progress, with value
 * equality over both fields. Equality, hash and toString all read the same two fields.
 * writeToParcel writes the summary before the progress, so the creator has to read them back in
 * that order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmezo.tom.exiferaser.core.image.ImageProcessingSummary;

import java.util.Objects;

public final class FinishedSingleState extends BaseState {
    public static final Parcelable.Creator<FinishedSingleState> CREATOR = new ResultCreator(23);

    public final ImageProcessingSummary imageProcessingSummary;
    public final int progress;

    public FinishedSingleState(ImageProcessingSummary imageProcessingSummary, int progress) {
        super();

        // The summary must be non-null because hashCode and writeToParcel dereference it without a
        // check.
        Objects.requireNonNull(imageProcessingSummary);

        this.imageProcessingSummary = imageProcessingSummary;
        this.progress = progress;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof FinishedSingleState)) {
            return false;
        }

        FinishedSingleState other = (FinishedSingleState) object;

        if (!BooleanUtils.equal(this.imageProcessingSummary, other.imageProcessingSummary)) {
            return false;
        }

        return this.progress == other.progress;
    }

    @Override
    public final int hashCode() {
        // Computes progress + summaryHash * 31; a summary hash of 2 with progress 5 gives 67.
        // Equal states get equal hashes because equals compares these same two fields.
        return Integer.hashCode(this.progress) + this.imageProcessingSummary.hashCode() * 31;
    }

    @Override
    public final String toString() {
        // Progress goes through ProgressFormatter rather than being printed as a raw int.
        String progressAsString = ProgressFormatter.format(this.progress);
        return new StringBuilder()
                .append("FinishedSingle")
                .append("(")
                .append("imageProcessingSummary=" + this.imageProcessingSummary)
                .append(", progress=" + progressAsString)
                .append(")")
                .toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        Objects.requireNonNull(parcel);

        this.imageProcessingSummary.writeToParcel(parcel, flags);
        parcel.writeInt(this.progress);
    }
}
