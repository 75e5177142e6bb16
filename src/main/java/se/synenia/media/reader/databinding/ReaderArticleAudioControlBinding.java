/*
 * Gives typed access to the views of the article audio-control layout. inflate builds the tree
 * without a parent, and the private constructor looks each child up once by id. Callers then read
 * the public fields and add getRoot to a container themselves.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/reader_article_audio_control.xml. */
public final class ReaderArticleAudioControlBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final LinearLayout audioContainer;
    public final ImageButton audioPlayPause;
    public final ProgressBar loadingView;
    public final ImageButton audioQueue;

    private ReaderArticleAudioControlBinding(FrameLayout root) {
        rootView = root;
        audioContainer = root.findViewById(R.id.audio_container);
        audioPlayPause = root.findViewById(R.id.audio_play_pause);
        loadingView = root.findViewById(R.id.loading_view);
        audioQueue = root.findViewById(R.id.audio_queue);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ReaderArticleAudioControlBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's layout_ attributes are dropped until it is added to a
        // container. The cast needs the layout's root to be a FrameLayout.
        return new ReaderArticleAudioControlBinding((FrameLayout) inflater.inflate(R.layout.reader_article_audio_control, null, false));
    }
}
