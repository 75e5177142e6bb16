/*
 * Holds the views of activity_compose_audio_player, each looked up once by id in the constructor,
 * under a FrameLayout root. inflate builds the layout without a parent, so the caller has to
 * attach getRoot() itself.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;
import se.synenia.media.reader.audio.AudioPlayerView;

/** View binding for res/layout/activity_compose_audio_player.xml. */
public final class ActivityComposeAudioPlayerBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final ComposeView composeView;
    public final AudioPlayerView audioPlayer;

    private ActivityComposeAudioPlayerBinding(FrameLayout root) {
        rootView = root;
        // If the layout lacks this id, the field stays null.
        composeView = root.findViewById(R.id.compose_view);
        audioPlayer = root.findViewById(R.id.audio_player);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityComposeAudioPlayerBinding inflate(LayoutInflater inflater) {
        // The cast needs the layout's root to be a FrameLayout; any other root throws
        // ClassCastException.
        return new ActivityComposeAudioPlayerBinding((FrameLayout) inflater.inflate(R.layout.activity_compose_audio_player, null, false));
    }
}
