// Stand-in for the Material Components class, built on platform widgets: a plain ImageButton.
package com.google.android.material.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CheckableImageButton extends ImageButton {
    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
