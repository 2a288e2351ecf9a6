// Stand-in for the Material Components class, built on platform widgets: an ImageView with no
// bottom sheet of its own; its host's click listener does the expanding or collapsing.
package com.google.android.material.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BottomSheetDragHandleView extends ImageView {
    public BottomSheetDragHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Expands or collapses the sheet; true if something acted. */
    public boolean expandOrCollapseBottomSheetIfPossible() {
        return performClick();
    }
}
