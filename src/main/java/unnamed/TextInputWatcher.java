/*
 * Text watcher that keeps a TextInputLayout in step with its EditText after each edit. It
 * refreshes the label, and the counter and placeholder when those are enabled. It also tracks the
 * line count, so that when the text shrinks the layout's original minimum height is restored.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

public final class TextInputWatcher implements TextWatcher {
    public final EditText editText;
    public final TextInputLayout textInputLayout;
    public int lastLineCount;

    public TextInputWatcher(TextInputLayout textInputLayout, EditText editText) {
        this.textInputLayout = textInputLayout;
        this.editText = editText;
        // Seeded from the text already present, so the first edit is compared against the line
        // count at construction.
        this.lastLineCount = editText.getLineCount();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter) {}

    @Override
    public final void afterTextChanged(Editable editable) {
        // The first argument is false while the layout is restoring saved state, and true
        // otherwise.
        this.textInputLayout.updateLabelState(!this.textInputLayout.restoringSavedState, false);

        if (this.textInputLayout.counterEnabled) {
            this.textInputLayout.updateCounter(editable);
        }
        if (this.textInputLayout.placeholderEnabled) {
            this.textInputLayout.updatePlaceholderText(editable);
        }

        int lineCount = this.editText.getLineCount();

        int lastLineCount = this.lastLineCount;
        if (lineCount != lastLineCount) {
            // Only a drop in line count resets the minimum height to the layout's original one. The
            // equality check skips a setMinimumHeight call, which requests a layout.
            if (lineCount < lastLineCount) {
                if (this.editText.getMinimumHeight() != this.textInputLayout.originalEditTextMinimumHeight) {
                    this.editText.setMinimumHeight(this.textInputLayout.originalEditTextMinimumHeight);
                }
            }
            // Stored on growth too, so a later drop is measured from the newest count: going from
            // 3 to 5 lines only records 5, and then going from 5 to 4 resets the height.
            this.lastLineCount = lineCount;
        }
    }
}
