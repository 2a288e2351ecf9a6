package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.DialogFragment;

/** A dialog fragment that builds its dialog in onCreateDialog() and caches its inflater. */
public abstract class BaseDialogFragment extends DialogFragment {
    protected LayoutInflater layoutInflater;

    /**
     * Subclasses build the dialog here; the saved state is not passed on to them.
     */
    public abstract Dialog onCreateDialog();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateDialog();
    }
}
