/*
 * Hides the audio player when the article pages or the start page scroll down, and shows it again
 * on scroll up, once the movement passes a dp threshold.
 */
package se.synenia.media.reader.audio

import android.util.TypedValue
import se.synenia.media.reader.adapter.ReaderPagerAdapter
import se.synenia.media.reader.screens.startpage.adapter.StartPageAdapter

class AudioPlayerHostScrollListener(private val audioPlayerView: AudioPlayerView) : ReaderPagerAdapter.OnArticleScrolled, StartPageAdapter.OnStarPageFragmentContentScrolled {

    private var previousScrollPosition = 0
    private val HIDE_THRESHOLD = 20f
    /**
     * The pixel equivalent of HIDE_THRESHOLD dp, computed on the first scroll from the view's
     * display metrics. At density 2.0 it is 40.
     */
    private val hideThresholdDP by lazy { hideThresholdDpOf(this) }

    private fun hideThresholdDpOf( listener: AudioPlayerHostScrollListener): Int {
        return TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        listener.HIDE_THRESHOLD,
                        listener.audioPlayerView.getResources().getDisplayMetrics())
                .toInt()
    }

    override fun onScrolled(scrollPos: Int) {
        // previousScrollPosition only moves when a jump exceeds the threshold, so small steps add
        // up. With a 40 px threshold and a previous position of 100, a scroll to 130 does nothing,
        // while 150 hides the player and stores 150.
        if (Math.abs(scrollPos - previousScrollPosition) > hideThresholdDP) {
            if (scrollPos > previousScrollPosition && !audioPlayerView.isHiddenByAnimation) {
                audioPlayerView.animateHide()
            } else if (scrollPos != 0 && scrollPos < previousScrollPosition && audioPlayerView.isHiddenByAnimation) {
                audioPlayerView.animateAppear()
            }
            previousScrollPosition = scrollPos
        }
    }
}
