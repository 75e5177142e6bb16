/*
 * Inflates one grid cell of the title picker and exposes its logo, its title label and a
 * checkmark, which is a TextView.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/listitem_title_picker_grid.xml. */
public final class ListitemTitlePickerGridBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final ImageView titleLogo;
    public final TextView titleText;
    public final TextView checkmark;

    private ListitemTitlePickerGridBinding(FrameLayout root) {
        rootView = root;
        titleLogo = root.findViewById(R.id.title_logo);
        titleText = root.findViewById(R.id.title_text);
        checkmark = root.findViewById(R.id.checkmark);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * The FrameLayout root receives LayoutParams from parent. addView happens only when
     * attachToParent is true, and a null parent is usable only when attachToParent is false.
     */
    public static ListitemTitlePickerGridBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.listitem_title_picker_grid, parent, false);
        if (attachToParent) parent.addView(root);
        return new ListitemTitlePickerGridBinding((FrameLayout) root);
    }
}
