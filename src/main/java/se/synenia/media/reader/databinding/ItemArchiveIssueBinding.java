/*
 * Wraps an inflated archive list item, a LinearLayout, with typed fields for its image, loading
 * holder, labels, download button and two progress indicators.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/item_archive_issue.xml. */
public final class ItemArchiveIssueBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView issueItemImage;
    public final FrameLayout archiveCellLoadingHolder;
    public final TextView issueItemTitleText;
    public final TextView issueName;
    public final ImageButton downloadButton;
    /**
     * downloadProgressBar and downloadSpinner are separate ProgressBars. Which one shows, if
     * either, is not decided in this binding.
     */
    public final ProgressBar downloadProgressBar;
    public final ProgressBar downloadSpinner;

    private ItemArchiveIssueBinding(LinearLayout root) {
        rootView = root;
        issueItemImage = root.findViewById(R.id.issue_item_image);
        archiveCellLoadingHolder = root.findViewById(R.id.archive_cell_loading_holder);
        issueItemTitleText = root.findViewById(R.id.issue_item_title_text);
        issueName = root.findViewById(R.id.issue_name);
        downloadButton = root.findViewById(R.id.download_button);
        downloadProgressBar = root.findViewById(R.id.download_progress_bar);
        downloadSpinner = root.findViewById(R.id.download_spinner);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Takes an existing item view rather than inflating one. It throws ClassCastException if the
     * view is not a LinearLayout.
     */
    public static ItemArchiveIssueBinding bind(View root) {
        return new ItemArchiveIssueBinding((LinearLayout) root);
    }
}
