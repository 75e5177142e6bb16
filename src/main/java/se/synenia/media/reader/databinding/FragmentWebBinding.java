/*
 * Wraps an already inflated web screen with its toolbar, title label, WebView and progress bar.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/fragment_web.xml. */
public final class FragmentWebBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Toolbar topBar;
    public final TextView titleLabel;
    /**
     * The WebView comes from the layout as it is. This binding changes none of its settings.
     */
    public final WebView webView;
    public final ProgressBar progressBar;

    private FragmentWebBinding(LinearLayout root) {
        rootView = root;
        topBar = root.findViewById(R.id.top_bar);
        titleLabel = root.findViewById(R.id.title_label);
        webView = root.findViewById(R.id.web_view);
        progressBar = root.findViewById(R.id.progress_bar);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Does not inflate. The caller passes the LinearLayout root, and any other type throws
     * ClassCastException.
     */
    public static FragmentWebBinding bind(View root) {
        return new FragmentWebBinding((LinearLayout) root);
    }
}
