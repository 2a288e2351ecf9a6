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
        // The starting line count is the baseline for the first change.
        this.lastLineCount = editText.getLineCount();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter) {}

    @Override
    public final void afterTextChanged(Editable editable) {
        TextInputLayout textInputLayout = this.textInputLayout;

        textInputLayout.w(!textInputLayout.D0, false);

        if (this.textInputLayout.n) {
            this.textInputLayout.p(editable);
        }
        if (this.textInputLayout.v) {
            this.textInputLayout.x(editable);
        }

        int lineCount = this.editText.getLineCount();

        int lastLineCount = this.lastLineCount;
        if (lineCount != lastLineCount) {
            // Only a drop in line count resets the minimum height to textInputLayout.w0. The
            // equality check skips a setMinimumHeight call, which requests a layout.
            if (lineCount < lastLineCount) {
                if (this.editText.getMinimumHeight() != this.textInputLayout.w0) {
                    this.editText.setMinimumHeight(textInputLayout.w0);
                }
            }
            // The baseline is updated on any change, up or down.
            this.lastLineCount = lineCount;
        }
    }
}
