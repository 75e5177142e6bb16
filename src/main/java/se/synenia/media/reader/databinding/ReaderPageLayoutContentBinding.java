/*
 * Binds a merge layout, which has no root of its own. inflate puts its views straight into the
 * given parent, and the constructor looks the six views up in that parent, which getRoot then
 * returns.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/reader_page_layout_content.xml (a merge layout: the root is the parent it was inflated into). */
public final class ReaderPageLayoutContentBinding implements ViewBinding {
    private final View rootView;
    public final ScrollView textScrollView;
    public final LinearLayout fragmentContainer;
    public final LinearLayout childArticleLayout;
    public final TextView partArticles;
    public final View divider;
    public final LinearLayout childArticleContainer;

    private ReaderPageLayoutContentBinding(View root) {
        rootView = root;
        textScrollView = root.findViewById(R.id.text_scroll_view);
        fragmentContainer = root.findViewById(R.id.fragment_container);
        childArticleLayout = root.findViewById(R.id.child_article_layout);
        partArticles = root.findViewById(R.id.part_articles);
        divider = root.findViewById(R.id.divider);
        childArticleContainer = root.findViewById(R.id.child_article_container);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static ReaderPageLayoutContentBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // The two-argument inflate attaches to a non-null parent, which a merge layout needs; with
        // a null parent it throws.
        inflater.inflate(R.layout.reader_page_layout_content, parent);
        // Inflating twice into one parent adds a second set of views, and each lookup then returns
        // the first match.
        return new ReaderPageLayoutContentBinding(parent);
    }
}
