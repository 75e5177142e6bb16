/*
 * Wraps an already inflated audio controls view, a LinearLayout, with typed fields for its labels,
 * seek bar, playback buttons and loading indicator. It is created through bind, either directly or
 * by AudioPlayerMaxiBinding for the view with id audio_controls. All of its lookups are confined
 * to the subtree under the root it is given.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/audio_controls.xml. */
public final class AudioControlsBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView audioPlayerTitle;
    public final TextView audioPlayerSubtitle;
    public final SeekBar audioPlayerSeekbar;
    public final TextView audioPlayerMaxiPosition;
    public final TextView audioPlayerMaxiRemaining;
    public final ImageButton audioPlayerMaxiPrevious;
    public final Button audioPlayerMaxiSkipBack;
    public final ImageButton controlButton;
    public final ProgressBar audioControlsLoadingView;
    public final Button audioPlayerMaxiSkipForward;
    public final ImageButton audioPlayerMaxiNext;

    /**
     * Ids such as audio_player_title and control_button also appear in AudioPlayerMiniBinding.
     * Because these lookups start from this root, a screen holding both sets still resolves these
     * fields to the controls' own views, as long as the mini player's views are not inside this
     * subtree.
     */
    private AudioControlsBinding(LinearLayout root) {
        rootView = root;
        audioPlayerTitle = root.findViewById(R.id.audio_player_title);
        audioPlayerSubtitle = root.findViewById(R.id.audio_player_subtitle);
        audioPlayerSeekbar = root.findViewById(R.id.audio_player_seekbar);
        audioPlayerMaxiPosition = root.findViewById(R.id.audio_player_maxi_position);
        audioPlayerMaxiRemaining = root.findViewById(R.id.audio_player_maxi_remaining);
        audioPlayerMaxiPrevious = root.findViewById(R.id.audio_player_maxi_previous);
        audioPlayerMaxiSkipBack = root.findViewById(R.id.audio_player_maxi_skip_back);
        controlButton = root.findViewById(R.id.control_button);
        audioControlsLoadingView = root.findViewById(R.id.audio_controls_loading_view);
        audioPlayerMaxiSkipForward = root.findViewById(R.id.audio_player_maxi_skip_forward);
        audioPlayerMaxiNext = root.findViewById(R.id.audio_player_maxi_next);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Does not inflate. The caller passes a view that is already in the hierarchy, and a view that
     * is not a LinearLayout throws ClassCastException at the cast.
     */
    public static AudioControlsBinding bind(View root) {
        return new AudioControlsBinding((LinearLayout) root);
    }
}
