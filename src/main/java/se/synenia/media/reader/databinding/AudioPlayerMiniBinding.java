/*
 * Wraps an already inflated mini audio player, a FrameLayout, with typed fields for its views.
 * AudioPlayerBinding builds one for its player_mini view.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/audio_player_mini.xml. */
public final class AudioPlayerMiniBinding implements ViewBinding {
    private final FrameLayout rootView;
    /**
     * Typed as plain View, so callers can use only View methods on it without a cast.
     */
    public final View audioPlayerBackground;
    public final ImageView audioPlayerCoverImage;
    public final TextView audioPlayerTitle;
    public final TextView audioPlayerSubtitle;
    public final ImageButton controlButton;
    public final ProgressBar audioMiniLoadingView;
    public final ImageButton audioCloseButton;

    /**
     * Lookups start at this root. Ids shared with AudioControlsBinding and AudioPlayerMaxiBinding,
     * such as audio_player_title, control_button and audio_player_cover_image, therefore resolve
     * to the mini player's own views while the maxi player sits outside this subtree.
     */
    private AudioPlayerMiniBinding(FrameLayout root) {
        rootView = root;
        audioPlayerBackground = root.findViewById(R.id.audio_player_background);
        audioPlayerCoverImage = root.findViewById(R.id.audio_player_cover_image);
        audioPlayerTitle = root.findViewById(R.id.audio_player_title);
        audioPlayerSubtitle = root.findViewById(R.id.audio_player_subtitle);
        controlButton = root.findViewById(R.id.control_button);
        audioMiniLoadingView = root.findViewById(R.id.audio_mini_loading_view);
        audioCloseButton = root.findViewById(R.id.audio_close_button);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Does not inflate. The caller supplies a view already in the hierarchy, and a root that is
     * not a FrameLayout throws ClassCastException.
     */
    public static AudioPlayerMiniBinding bind(View root) {
        return new AudioPlayerMiniBinding((FrameLayout) root);
    }
}
