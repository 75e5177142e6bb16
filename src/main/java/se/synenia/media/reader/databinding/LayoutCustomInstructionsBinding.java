/*
 * Inflates the custom instructions layout and exposes only its LinearLayout root. No child views
 * are bound.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/layout_custom_instructions.xml. */
public final class LayoutCustomInstructionsBinding implements ViewBinding {
    /**
     * With no other fields, getRoot is the sole access point, so reaching inner views means
     * calling findViewById on it.
     */
    private final LinearLayout rootView;

    private LayoutCustomInstructionsBinding(LinearLayout root) {
        rootView = root;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The root takes LayoutParams from parent, is added to it only when attachToParent is true,
     * and must be a LinearLayout or the cast throws.
     */
    public static LayoutCustomInstructionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.layout_custom_instructions, parent, false);
        if (attachToParent) parent.addView(root);
        return new LayoutCustomInstructionsBinding((LinearLayout) root);
    }
}
