/*
 * Inflates the title page fragment under a FrameLayout root. It exposes the top bar with its back
 * button and label, the title list, and a nested binding for the no-internet view.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/fragment_title_page.xml. */
public final class FragmentTitlePageBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final LinearLayout topBar;
    public final ImageButton backButton;
    public final TextView titleLabel;
    public final RecyclerView titleList;
    public final DialogConnectionErrorBinding noInternetHolder;

    private FragmentTitlePageBinding(FrameLayout root) {
        rootView = root;
        topBar = root.findViewById(R.id.top_bar);
        backButton = root.findViewById(R.id.back_button);
        titleLabel = root.findViewById(R.id.title_label);
        titleList = root.findViewById(R.id.title_list);
        // A missing no_internet_holder id makes DialogConnectionErrorBinding.bind receive null and
        // throw NullPointerException. The whole inflate call then fails rather than returning a
        // binding with a null field.
        noInternetHolder = DialogConnectionErrorBinding.bind(root.findViewById(R.id.no_internet_holder));
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * addView runs before the binding is built, so with attachToParent true the views are already
     * in parent's hierarchy when the fields are resolved. The lookups start at the inflated root
     * either way.
     */
    public static FragmentTitlePageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_title_page, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentTitlePageBinding((FrameLayout) root);
    }
}
