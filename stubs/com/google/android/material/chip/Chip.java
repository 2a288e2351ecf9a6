// Stand-in for the Material Components class, built on platform widgets: a plain CheckBox.
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class Chip extends CheckBox {
    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
