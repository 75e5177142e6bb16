/*
 * Holds typed references to the views of the replica screen layout. They are looked up once when
 * the binding is created, so callers read fields instead of searching the view tree again. Callers
 * pass an already inflated root to bind, which casts it to FrameLayout and hands it to the private
 * constructor. The constructor fills every public field by looking up an id beneath that root. The
 * fields are final, so they point at the same view objects for the life of the binding.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;
import se.synenia.media.reader.R;
import se.synenia.media.reader.audio.AudioMaxiPlayerView;
import se.synenia.media.reader.widget.MagicLayout;

/** View binding for res/layout/activity_replica.xml. */
public final class ActivityReplicaBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, so the returned type is FrameLayout rather than
     * plain View.
     */
    private final FrameLayout rootView;
    public final ProgressBar contentProgressBar;
    public final MagicLayout replicaLayout;
    public final ViewPager2 viewPager;
    public final Button closeButton;
    public final TextView pagenumLabel;
    public final Button audioPlayerButton;
    public final Button shareButton;
    public final Button replicaOverviewButton;
    public final LinearLayout replicaBrowseButton;
    public final ImageView icReplicaPrev;
    public final ProgressBar prevReplicaProgress;
    public final ImageView icReplicaNext;
    public final ProgressBar nextReplicaProgress;
    public final ProgressBar progressBar;
    public final AudioMaxiPlayerView audioPlayerMaxi;

    /**
     * Each lookup searches the root's subtree for its id. An id that is absent from the inflated
     * layout leaves its field null rather than failing here.
     */
    private ActivityReplicaBinding(FrameLayout root) {
        rootView = root;
        contentProgressBar = root.findViewById(R.id.content_progress_bar);
        replicaLayout = root.findViewById(R.id.replica_layout);
        viewPager = root.findViewById(R.id.view_pager);
        closeButton = root.findViewById(R.id.close_button);
        pagenumLabel = root.findViewById(R.id.pagenum_label);
        audioPlayerButton = root.findViewById(R.id.audio_player_button);
        shareButton = root.findViewById(R.id.share_button);
        replicaOverviewButton = root.findViewById(R.id.replica_overview_button);
        replicaBrowseButton = root.findViewById(R.id.replica_browse_button);
        icReplicaPrev = root.findViewById(R.id.ic_replica_prev);
        prevReplicaProgress = root.findViewById(R.id.prev_replica_progress);
        icReplicaNext = root.findViewById(R.id.ic_replica_next);
        nextReplicaProgress = root.findViewById(R.id.next_replica_progress);
        progressBar = root.findViewById(R.id.progress_bar);
        audioPlayerMaxi = root.findViewById(R.id.audio_player_maxi);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Expects a view that is already inflated. A root that is not a FrameLayout throws
     * ClassCastException at the cast. A null root gets past the cast but fails with
     * NullPointerException on the first lookup in the constructor.
     */
    public static ActivityReplicaBinding bind(View root) {
        return new ActivityReplicaBinding((FrameLayout) root);
    }
}
