/*
 * Inflates the audio player layout straight into a caller-supplied parent. It then binds the mini
 * player view, through its own nested binding, and the maxi player view found there.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;
import se.synenia.media.reader.audio.AudioMaxiPlayerView;

/** View binding for res/layout/audio_player.xml (a merge layout: the root is the parent it was inflated into). */
public final class AudioPlayerBinding implements ViewBinding {
    private final View rootView;
    public final AudioPlayerMiniBinding playerMini;
    public final AudioMaxiPlayerView playerMaxi;

    private AudioPlayerBinding(View root) {
        rootView = root;
        playerMini = AudioPlayerMiniBinding.bind(root.findViewById(R.id.player_mini));
        playerMaxi = root.findViewById(R.id.player_maxi);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    /**
     * The inflate call attaches the inflated children to parent, and parent itself becomes the
     * root. Parent must not be null, since the constructor's lookups run on it. If parent already
     * held views with the ids player_mini or player_maxi, the lookups could return those earlier
     * children instead of the new ones.
     */
    public static AudioPlayerBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        inflater.inflate(R.layout.audio_player, parent);
        return new AudioPlayerBinding(parent);
    }
}
