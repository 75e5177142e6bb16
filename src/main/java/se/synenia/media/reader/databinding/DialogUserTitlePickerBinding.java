/*
 * Wraps an already inflated title picker dialog view, exposing its heading label and the
 * RecyclerView that lists titles.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/dialog_user_title_picker.xml. */
public final class DialogUserTitlePickerBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView titleLabel;
    public final RecyclerView titleList;

    private DialogUserTitlePickerBinding(LinearLayout root) {
        rootView = root;
        titleLabel = root.findViewById(R.id.title_label);
        titleList = root.findViewById(R.id.title_list);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Does not inflate. The caller passes the inflated LinearLayout root, and a root of another
     * type throws ClassCastException. The list's adapter and layout manager are not set here.
     */
    public static DialogUserTitlePickerBinding bind(View root) {
        return new DialogUserTitlePickerBinding((LinearLayout) root);
    }
}
