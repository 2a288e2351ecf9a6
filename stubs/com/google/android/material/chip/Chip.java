// Stand-in for the Material Components class, built on platform widgets: a CheckBox drawn as a
// label, with no check box and one solid rounded shape behind its dark text.
package com.google.android.material.chip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class Chip extends CheckBox {
    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.rgb(0xDD, 0xE3, 0xEA));
        shape.setCornerRadius(16 * dp);
        setButtonDrawable(null);
        setBackground(shape);
        setTextColor(Color.rgb(0x1D, 0x1B, 0x20));
        setPadding((int) (12 * dp), (int) (6 * dp), (int) (12 * dp), (int) (6 * dp));
    }
}
