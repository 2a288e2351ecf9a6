// Stand-in for the Material Components class, built on platform widgets: a vertical LinearLayout
// with a label above its EditText and a placeholder and a counter below it.
package com.google.android.material.textfield;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {
    /** Restoring saved state: the label changes without animation. */
    public boolean restoringSavedState;
    /** Counter on: updateCounter shows the text's length. */
    public boolean counterEnabled;
    /** Placeholder on: updatePlaceholderText shows it while the field is empty. */
    public boolean placeholderEnabled;
    /** The field's minimum height when it was added. */
    public int originalEditTextMinimumHeight;

    private final TextView label;
    private final TextView placeholder;
    private final TextView counter;
    private EditText editText;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        placeholder = new TextView(context);
        counter = new TextView(context);
        for (TextView view : new TextView[] {label, placeholder, counter}) {
            view.setVisibility(GONE);
            super.addView(view, -1, generateDefaultLayoutParams());
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            // The field goes right below the label.
            editText = (EditText) child;
            originalEditTextMinimumHeight = child.getMinimumHeight();
            label.setText(editText.getHint());
            index = 1;
        }
        super.addView(child, index, params);
    }

    /** Refreshes the label: shown above the field while it has text, else the field shows its hint. */
    public void updateLabelState(boolean animate, boolean force) {
        boolean floating = editText != null && editText.length() > 0;
        if (!force && floating == (label.getVisibility() == VISIBLE)) {
            return;
        }
        label.setVisibility(floating ? VISIBLE : GONE);
        // Animated, the label fades in.
        label.setAlpha(floating && animate ? 0f : 1f);
        label.animate().alpha(1f);
    }

    /** Shows the text's length in the counter. */
    public void updateCounter(Editable text) {
        counter.setText(String.valueOf(text == null ? 0 : text.length()));
        counter.setVisibility(VISIBLE);
    }

    /** Shows the placeholder only while the text is empty. */
    public void updatePlaceholderText(Editable text) {
        placeholder.setVisibility(text == null || text.length() == 0 ? VISIBLE : GONE);
    }
}
