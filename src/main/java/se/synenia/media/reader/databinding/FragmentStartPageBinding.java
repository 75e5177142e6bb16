/*
 * Inflates the start page fragment, whose root is a StartPageView. It exposes the scroll view and
 * a nested binding for the no-internet view.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;
import se.synenia.media.reader.widget.startpage.StartPageView;

/** View binding for res/layout/fragment_start_page.xml. */
public final class FragmentStartPageBinding implements ViewBinding {
    private final StartPageView rootView;
    public final NestedScrollView scrollView;
    public final DialogConnectionErrorBinding noInternetHolder;

    /**
     * Because rootView is typed as StartPageView, getRoot returns it without a cast, letting
     * callers use StartPageView methods directly.
     */
    private FragmentStartPageBinding(StartPageView root) {
        rootView = root;
        scrollView = root.findViewById(R.id.scroll_view);
        noInternetHolder = DialogConnectionErrorBinding.bind(root.findViewById(R.id.no_internet_holder));
    }

    @Override
    public StartPageView getRoot() {
        return rootView;
    }

    /**
     * Passing attachToParent true with a null parent throws NullPointerException at addView. The
     * layout root must be a StartPageView, or the cast fails.
     */
    public static FragmentStartPageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_start_page, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentStartPageBinding((StartPageView) root);
    }
}
