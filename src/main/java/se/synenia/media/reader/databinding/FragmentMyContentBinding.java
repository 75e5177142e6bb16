/*
 * Inflates the my-content screen and exposes its top bar, title, tab layout and the fragment
 * container frame.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.tabs.TabLayout;
import se.synenia.media.reader.R;

/** View binding for res/layout/fragment_my_content.xml. */
public final class FragmentMyContentBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final FrameLayout topBar;
    public final TextView titleLabel;
    public final TabLayout myContentTabLayout;
    public final FrameLayout fragmentContainer;

    private FragmentMyContentBinding(LinearLayout root) {
        rootView = root;
        topBar = root.findViewById(R.id.top_bar);
        titleLabel = root.findViewById(R.id.title_label);
        myContentTabLayout = root.findViewById(R.id.my_content_tab_layout);
        fragmentContainer = root.findViewById(R.id.fragment_container);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates against parent without attaching, so the root gets LayoutParams generated by
     * parent. The root is added to parent only when attachToParent is true, which then requires
     * parent to be non-null. With attachToParent false, parent may be null, and the root is
     * returned detached without LayoutParams.
     */
    public static FragmentMyContentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_my_content, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentMyContentBinding((LinearLayout) root);
    }
}
