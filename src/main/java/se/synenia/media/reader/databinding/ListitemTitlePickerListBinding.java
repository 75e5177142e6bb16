/*
 * Inflates a single-view title picker list row whose root is itself a CheckedTextView.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/listitem_title_picker_list.xml. */
public final class ListitemTitlePickerListBinding implements ViewBinding {
    private final CheckedTextView rootView;
    /**
     * Holds the root view itself when the root carries the id item, because findViewById on a view
     * that is not a ViewGroup checks only that view. Otherwise the field is null.
     */
    public final CheckedTextView item;

    private ListitemTitlePickerListBinding(CheckedTextView root) {
        rootView = root;
        item = root.findViewById(R.id.item);
    }

    @Override
    public CheckedTextView getRoot() {
        return rootView;
    }

    /**
     * The cast requires the layout root to be a CheckedTextView. Passing attachToParent true with
     * a null parent throws NullPointerException.
     */
    public static ListitemTitlePickerListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.listitem_title_picker_list, parent, false);
        if (attachToParent) parent.addView(root);
        return new ListitemTitlePickerListBinding((CheckedTextView) root);
    }
}
