/*
 * Builds the episode list for one of two layouts: invoke receives a ListScope and passes it, with
 * the stored state and callback, to the Content builder for 0 or the TabletContent builder
 * otherwise.
 */
package se.synenia.media.reader.screens.podcastdetails.view;

import se.synenia.media.reader.screens.podcastdetails.PodcastDetailsState;

import unnamed.Function1;
import unnamed.ListScope;

public final class PodcastDetailsStateHandler
        implements Function1 {
    // Selects which of the bundled lambdas runs.
    public final int classId;
    /**
     * Fixed at construction; invoke always uses this reference, so a newer state needs a new
     * handler instance.
     */
    public final PodcastDetailsState state;
    public final Function1 callback;

    public PodcastDetailsStateHandler(PodcastDetailsState podcastDetailsState, Function1 function1, int n) {
        this.classId = n;
        this.state = podcastDetailsState;
        this.callback = function1;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.classId) {
            case 0: {
                return PodcastDetailsScreenKt$Content$1$2.buildEpisodeList(this.state, this.callback, (ListScope)object);
            }
            default: {
                return PodcastDetailsScreenKt$TabletContent$1$2.addEpisodeItems(this.state, this.callback, (ListScope)object);
            }
        }
    }
}
