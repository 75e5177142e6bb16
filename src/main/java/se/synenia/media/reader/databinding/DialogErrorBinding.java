/*
 * Inflates the error dialog layout without a parent and exposes its title and message labels and
 * its cancel and OK buttons.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/dialog_error.xml. */
public final class DialogErrorBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView titleLabel;
    public final TextView messageLabel;
    public final Button cancelButton;
    public final Button okButton;

    private DialogErrorBinding(LinearLayout root) {
        rootView = root;
        titleLabel = root.findViewById(R.id.title_label);
        messageLabel = root.findViewById(R.id.message_label);
        cancelButton = root.findViewById(R.id.cancel_button);
        okButton = root.findViewById(R.id.ok_button);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root's XML layout attributes are not turned into LayoutParams, so the
     * root has none until it is added to a container. The root must be a LinearLayout, or the cast
     * throws ClassCastException.
     */
    public static DialogErrorBinding inflate(LayoutInflater inflater) {
        return new DialogErrorBinding((LinearLayout) inflater.inflate(R.layout.dialog_error, null, false));
    }
}
