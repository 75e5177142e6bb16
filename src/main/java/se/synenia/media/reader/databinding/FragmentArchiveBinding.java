/*
 * Wraps an inflated archive screen, whose root is a CoordinatorLayout. It gives typed references
 * to its app bar, search controls and two RecyclerViews. The no-internet view gets its own nested
 * binding.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.appbar.AppBarLayout;
import se.synenia.media.reader.R;

/** View binding for res/layout/fragment_archive.xml. */
public final class FragmentArchiveBinding implements ViewBinding {
    private final CoordinatorLayout rootView;
    public final AppBarLayout appBar;
    public final TextView titleArchiveLabel;
    public final LinearLayout searchHolder;
    public final EditText searchView;
    public final Button clearSearchTextButton;
    public final RecyclerView filterList;
    public final RecyclerView archiveItemsList;
    public final DialogConnectionErrorBinding noInternetHolder;

    private FragmentArchiveBinding(CoordinatorLayout root) {
        rootView = root;
        appBar = root.findViewById(R.id.app_bar);
        titleArchiveLabel = root.findViewById(R.id.title_archive_label);
        searchHolder = root.findViewById(R.id.search_holder);
        searchView = root.findViewById(R.id.search_view);
        clearSearchTextButton = root.findViewById(R.id.clear_search_text_button);
        filterList = root.findViewById(R.id.filter_list);
        archiveItemsList = root.findViewById(R.id.archive_items_list);
        // The no-internet view gets its own DialogConnectionErrorBinding, whose lookups are scoped
        // to that view. If no_internet_holder is absent, binding this fragment fails with
        // NullPointerException rather than leaving the field null.
        noInternetHolder = DialogConnectionErrorBinding.bind(root.findViewById(R.id.no_internet_holder));
    }

    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Takes an already inflated root. A root that is not a CoordinatorLayout throws
     * ClassCastException.
     */
    public static FragmentArchiveBinding bind(View root) {
        return new FragmentArchiveBinding((CoordinatorLayout) root);
    }
}
