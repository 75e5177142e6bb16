/*
 * Inflates a FrameLayout box and exposes the LinearLayout container inside it.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/document_fragment_box.xml. */
public final class DocumentFragmentBoxBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final LinearLayout container;

    private DocumentFragmentBoxBinding(FrameLayout root) {
        rootView = root;
        container = root.findViewById(R.id.container);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflated without a parent, so the returned root is detached and carries no LayoutParams
     * until a caller adds it to a ViewGroup.
     */
    public static DocumentFragmentBoxBinding inflate(LayoutInflater inflater) {
        return new DocumentFragmentBoxBinding((FrameLayout) inflater.inflate(R.layout.document_fragment_box, null, false));
    }
}
