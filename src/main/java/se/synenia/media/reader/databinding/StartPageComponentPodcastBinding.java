/*
 * Gives typed access to the header, button and article list of the podcast start-page component.
 * inflate builds the tree against the parent and attaches it only if asked. The constructor then
 * looks each view up once by id.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/start_page_component_podcast.xml. */
public final class StartPageComponentPodcastBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView header;
    public final Button openPodcastsButton;
    public final RecyclerView articlesList;

    private StartPageComponentPodcastBinding(LinearLayout root) {
        rootView = root;
        header = root.findViewById(R.id.header);
        openPodcastsButton = root.findViewById(R.id.open_podcasts_button);
        articlesList = root.findViewById(R.id.articles_list);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static StartPageComponentPodcastBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing the parent with attachToRoot false keeps the root's layout_ attributes but
        // leaves attaching to the caller.
        View root = inflater.inflate(R.layout.start_page_component_podcast, parent, false);
        // A null parent with attachToParent true throws here.
        if (attachToParent) parent.addView(root);
        return new StartPageComponentPodcastBinding((LinearLayout) root);
    }
}
