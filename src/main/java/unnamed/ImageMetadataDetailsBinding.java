/*
 * Holds the views of the image metadata details layout: a root, a title and six chips, each a
 * final field set once by the constructor from views passed in, with no lookup of its own.
 */
package unnamed;

import android.widget.LinearLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.textview.MaterialTextView;

/** The views of layout fragment_image_metadata_details. */
public final class ImageMetadataDetailsBinding {
    public final LinearLayout root;
    public final Chip exif;
    public final Chip extendedXmp;
    public final Chip extension;
    public final Chip iccp;
    public final Chip photoshop;
    public final MaterialTextView title;
    public final Chip xmp;

    /**
     * Stores each argument as given, with no null check, so every field is exactly the view the
     * caller passed.
     */
    public ImageMetadataDetailsBinding(LinearLayout root, Chip exif, Chip extendedXmp, Chip extension, Chip iccp,
            Chip photoshop, MaterialTextView title, Chip xmp) {
        this.root = root;
        this.exif = exif;
        this.extendedXmp = extendedXmp;
        this.extension = extension;
        this.iccp = iccp;
        this.photoshop = photoshop;
        this.title = title;
        this.xmp = xmp;
    }
}
