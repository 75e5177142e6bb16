/*
 * Inflates a two-page spread, a LinearLayout with left and right FrameLayout slots, and exposes
 * both slots.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/fragment_replica_spread.xml. */
public final class FragmentReplicaSpreadBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final FrameLayout leftPage;
    public final FrameLayout rightPage;

    private FragmentReplicaSpreadBinding(LinearLayout root) {
        rootView = root;
        leftPage = root.findViewById(R.id.left_page);
        rightPage = root.findViewById(R.id.right_page);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Follows the same inflate-then-attach steps as the other fragment bindings. Parent supplies
     * LayoutParams, and addView runs only when attachToParent is true. The cast fails with
     * ClassCastException if the layout root is not a LinearLayout.
     */
    public static FragmentReplicaSpreadBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_replica_spread, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentReplicaSpreadBinding((LinearLayout) root);
    }
}
