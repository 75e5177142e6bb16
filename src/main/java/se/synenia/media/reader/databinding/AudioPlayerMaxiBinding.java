/*
 * Inflates the maxi audio player layout into a given parent and binds the player's views. The
 * playback controls are wrapped in a nested AudioControlsBinding.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import se.synenia.media.reader.R;

/** View binding for res/layout/audio_player_maxi.xml (a merge layout: the root is the parent it was inflated into). */
public final class AudioPlayerMaxiBinding implements ViewBinding {
    private final View rootView;
    public final Button audioPlayerMaxiCloseButton;
    public final ImageView audioPlayerCoverImage;
    public final AudioControlsBinding audioControls;
    public final RecyclerView audioQueueList;
    public final TextView emptyView;
    public final Button removeAllButton;

    private AudioPlayerMaxiBinding(View root) {
        rootView = root;
        audioPlayerMaxiCloseButton = root.findViewById(R.id.audio_player_maxi_close_button);
        audioPlayerCoverImage = root.findViewById(R.id.audio_player_cover_image);
        // The audio_controls view must be a LinearLayout, or the cast inside
        // AudioControlsBinding.bind throws. Its children are looked up only inside that view.
        audioControls = AudioControlsBinding.bind(root.findViewById(R.id.audio_controls));
        audioQueueList = root.findViewById(R.id.audio_queue_list);
        emptyView = root.findViewById(R.id.empty_view);
        removeAllButton = root.findViewById(R.id.remove_all_button);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    /**
     * Returns a binding whose root is parent itself, so getRoot gives back the container the
     * caller passed in rather than a new view. A null parent cannot work, because the
     * constructor's lookups run on it.
     */
    public static AudioPlayerMaxiBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        inflater.inflate(R.layout.audio_player_maxi, parent);
        return new AudioPlayerMaxiBinding(parent);
    }
}
