/*
 * Binds one episode action to a stored callback and argument so it can run as a no-argument
 * Function0. Selectors 0 to 2 act on a PodcastEpisodeItem; any other value plays the latest
 * episode from a PodcastDetailsState.
 */
package se.synenia.media.reader.screens.podcastdetails.view;

import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsState;
import se.synenia.media.reader.screens.podcastdetails.PodcastEpisodeItem;

import unnamed.Function0;
import unnamed.Function1;

public final class PodcastEpisodeItemLambda
        implements Function0 {
    // Selects which of the bundled lambdas runs.
    public final int classId;
    /**
     * Its type depends on the selector: PodcastEpisodeItem for 0 to 2, PodcastDetailsState
     * otherwise; a mismatch throws ClassCastException in invoke.
     */
    public final Object argument;
    public final Function1 callback;

    public PodcastEpisodeItemLambda(Function1 function1, int n, Object object) {
        this.classId = n;
        this.argument = object;
        this.callback = function1;
    }

    /**
     * Shortcut for selector 0, the playback toggle for the given episode.
     */
    public PodcastEpisodeItemLambda(Function1 function1, PodcastEpisodeItem podcastEpisodeItem) {
        this.classId = 0;
        this.callback = function1;
        this.argument = podcastEpisodeItem;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0: {
                return PodcastDetailsScreenKt$PodcastEpisode$1.togglePlayback(this.callback, (PodcastEpisodeItem)this.argument);
            }
            case 1: {
                return PodcastDetailsScreenKt$PodcastEpisode$1.openEpisode(this.callback, (PodcastEpisodeItem)this.argument);
            }
            case 2: {
                return PodcastDetailsScreenKt$PodcastEpisode$1.toggleQueue(this.callback, (PodcastEpisodeItem)this.argument);
            }
            default: {
                return PodcastDetailsScreenKt.playLatestEpisodeAction((PodcastDetailsState)this.argument, this.callback);
            }
        }
    }
}
