package unnamed;

import android.widget.LinearLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.textview.MaterialTextView;

/** The views of layout fragment_image_metadata_details. */
public final class ImageMetadataDetailsBinding {
    public final LinearLayout root;
    public final Chip primaryRow;
    public final Chip tertiaryRow;
    public final Chip summaryText;
    public final Chip extraRow;
    public final Chip footerRow;
    public final MaterialTextView title;
    public final Chip secondaryRow;

    public ImageMetadataDetailsBinding(LinearLayout root, Chip exif, Chip extendedXmp, Chip extension, Chip iccp,
            Chip photoshop, MaterialTextView title, Chip xmp) {
        this.root = root;
        this.primaryRow = exif;
        this.tertiaryRow = extendedXmp;
        this.summaryText = extension;
        this.extraRow = iccp;
        this.footerRow = photoshop;
        this.title = title;
        this.secondaryRow = xmp;
    }
}
