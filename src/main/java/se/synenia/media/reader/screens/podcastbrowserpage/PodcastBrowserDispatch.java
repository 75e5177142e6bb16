/*
 * Bundles two reducers that each need a stored argument as well as the SimpleContext; invoke casts
 * both values before handing them on.
 */
package se.synenia.media.reader.screens.podcastbrowserpage;

import java.util.List;

import org.orbitmvi.orbit.syntax.simple.SimpleContext;

import unnamed.Function1;

public final class PodcastBrowserDispatch
        implements Function1 {
    // Selects which of the bundled lambdas runs.
    public final int classId;
    /**
     * Cast at call time to what the selected reducer expects: a List for 0, a ScreenScrolled
     * action otherwise; a mismatch throws ClassCastException.
     */
    public final Object argument;

    public PodcastBrowserDispatch(Object object, int n) {
        this.classId = n;
        this.argument = object;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.classId) {
            case 0: {
                return PodcastBrowserViewModel$loadPodcasts$2$3.reduce((List)this.argument, (SimpleContext)object);
            }
            default: {
                return PodcastBrowserViewModel$updateScrollState$1.reduce((PodcastBrowserAction.ScreenScrolled)this.argument, (SimpleContext)object);
            }
        }
    }
}
