/*
 * Gives typed access to the share and replica buttons of the bottom-buttons layout. inflate makes
 * the tree with no parent, and the constructor looks each button up once by id.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/reader_article_bottom_buttons.xml. */
public final class ReaderArticleBottomButtonsBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Button shareButton;
    public final Button replicaButton;

    private ReaderArticleBottomButtonsBinding(LinearLayout root) {
        rootView = root;
        shareButton = root.findViewById(R.id.share_button);
        replicaButton = root.findViewById(R.id.replica_button);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ReaderArticleBottomButtonsBinding inflate(LayoutInflater inflater) {
        // The root comes back detached, so the caller must add getRoot to a container. A field is
        // null if the layout lacks its id.
        return new ReaderArticleBottomButtonsBinding((LinearLayout) inflater.inflate(R.layout.reader_article_bottom_buttons, null, false));
    }
}
