/*
 * Wraps the connection error view with typed fields for its messages and the my-content button.
 * There is no inflate method. ActivityStartPageBinding, FragmentArchiveBinding,
 * FragmentStartPageBinding and FragmentTitlePageBinding bind it to an included view they find by
 * id.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/dialog_connection_error.xml. */
public final class DialogConnectionErrorBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView noInternetText;
    public final TextView retryInstructionsText;
    public final TextView retryText;
    public final Button myContentButton;

    private DialogConnectionErrorBinding(LinearLayout root) {
        rootView = root;
        noInternetText = root.findViewById(R.id.no_internet_text);
        retryInstructionsText = root.findViewById(R.id.retry_instructions_text);
        retryText = root.findViewById(R.id.retry_text);
        myContentButton = root.findViewById(R.id.my_content_button);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The root must be a LinearLayout. A null root, as from a missing include id, passes the cast
     * and then throws NullPointerException on the first lookup.
     */
    public static DialogConnectionErrorBinding bind(View root) {
        return new DialogConnectionErrorBinding((LinearLayout) root);
    }
}
