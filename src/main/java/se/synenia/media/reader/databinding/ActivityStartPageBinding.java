/*
 * Inflates the start page activity layout and wraps it with typed references to its views. The
 * connection error view among them gets its own nested binding.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import se.synenia.media.reader.R;
import se.synenia.media.reader.audio.AudioPlayerView;

/** View binding for res/layout/activity_start_page.xml. */
public final class ActivityStartPageBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final ViewPager2 viewPager;
    public final BottomNavigationView tabBar;
    public final AudioPlayerView audioPlayer;
    public final DialogConnectionErrorBinding noAppConfigView;
    public final ImageView splashScreen;

    private ActivityStartPageBinding(FrameLayout root) {
        rootView = root;
        viewPager = root.findViewById(R.id.view_pager);
        tabBar = root.findViewById(R.id.tab_bar);
        audioPlayer = root.findViewById(R.id.audio_player);
        // The nested binding searches only within the view with this id, so its child ids do not
        // clash with the same ids elsewhere in the activity. If the id is missing, the null root
        // makes the nested constructor throw NullPointerException.
        noAppConfigView = DialogConnectionErrorBinding.bind(root.findViewById(R.id.no_app_config_view));
        splashScreen = root.findViewById(R.id.splash_screen);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the layout root gets no LayoutParams from its XML layout
     * attributes until it is added to a container.
     */
    public static ActivityStartPageBinding inflate(LayoutInflater inflater) {
        return new ActivityStartPageBinding((FrameLayout) inflater.inflate(R.layout.activity_start_page, null, false));
    }
}
