/*
 * Holds the views of activity_reader, each found once by id in the constructor under a FrameLayout
 * root. The fields cover a top bar (close button, section name, dot indicator, article-list and
 * font buttons, divider), two pagers, and a navigation bar with rewind, play, pause and forward
 * buttons and a tts speed label. They also cover an article list and an audio player. inflate
 * creates the layout with no parent, so attaching it is left to the caller.
 */
package se.synenia.media.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;
import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleListView;
import se.synenia.media.reader.audio.AudioPlayerView;
import se.synenia.media.reader.widget.ColorImageButton;
import se.synenia.media.reader.widget.DotIndicator;
import se.synenia.media.reader.widget.ReaderPager;

/** View binding for res/layout/activity_reader.xml. */
public final class ActivityReaderBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final LinearLayout topBar;
    public final ColorImageButton closeButton;
    public final TextView sectionNameLabel;
    public final DotIndicator dotIndicator;
    public final ColorImageButton articleListOpenButton;
    public final ColorImageButton fontSettings;
    public final View topBarDivider;
    public final ReaderPager viewPager;
    public final ViewPager secondaryViewPager;
    public final LinearLayout navigationBar;
    public final ImageButton rewindButton;
    public final ImageButton playButton;
    public final ImageButton pauseButton;
    public final ImageButton forwardButton;
    public final TextView ttsSpeedIndicator;
    public final ArticleListView articleList;
    public final AudioPlayerView audioPlayer;

    /**
     * The constructor does only lookups, so each final field stays the same for the life of the
     * binding. An id missing from the layout leaves its field null.
     */
    private ActivityReaderBinding(FrameLayout root) {
        rootView = root;
        topBar = root.findViewById(R.id.top_bar);
        closeButton = root.findViewById(R.id.close_button);
        sectionNameLabel = root.findViewById(R.id.section_name_label);
        dotIndicator = root.findViewById(R.id.dot_indicator);
        articleListOpenButton = root.findViewById(R.id.article_list_open_button);
        fontSettings = root.findViewById(R.id.font_settings);
        topBarDivider = root.findViewById(R.id.top_bar_divider);
        viewPager = root.findViewById(R.id.view_pager);
        secondaryViewPager = root.findViewById(R.id.secondary_view_pager);
        navigationBar = root.findViewById(R.id.navigation_bar);
        rewindButton = root.findViewById(R.id.rewind_button);
        playButton = root.findViewById(R.id.play_button);
        pauseButton = root.findViewById(R.id.pause_button);
        forwardButton = root.findViewById(R.id.forward_button);
        ttsSpeedIndicator = root.findViewById(R.id.tts_speed_indicator);
        articleList = root.findViewById(R.id.article_list);
        audioPlayer = root.findViewById(R.id.audio_player);
    }

    /**
     * Returns FrameLayout instead of View, which the ViewBinding interface allows as a covariant
     * return.
     */
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityReaderBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root is not attached anywhere. The cast
        // needs the layout's root to be a FrameLayout, or it throws ClassCastException.
        return new ActivityReaderBinding((FrameLayout) inflater.inflate(R.layout.activity_reader, null, false));
    }
}
