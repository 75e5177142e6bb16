/*
 * Forwards a ConnectedScrollVisibility change, together with the stored callback, to the Content
 * handler for selector 0 or the TabletContent handler for any other value.
 */
package se.synenia.media.reader.screens.podcastdetails.view;

import se.synenia.media.reader.ui.view.ConnectedScrollVisibility;

import unnamed.Function1;

public final class PodcastDetailsVisibilityHandler
        implements Function1 {
    // Selects which of the bundled lambdas runs.
    public final int classId;
    public final Function1 callback;

    public PodcastDetailsVisibilityHandler(int n, Function1 function1) {
        this.classId = n;
        this.callback = function1;
    }

    @Override
    public final Object invoke(Object object) {
        // The argument is cast before dispatch, so anything other than a ConnectedScrollVisibility
        // or null throws ClassCastException.
        switch (this.classId) {
            case 0: {
                return PodcastDetailsScreenKt$Content$1$2.onScrollVisibilityChanged(this.callback, (ConnectedScrollVisibility)object);
            }
            default: {
                return PodcastDetailsScreenKt$TabletContent$1$2.onScrollVisibilityChanged(this.callback, (ConnectedScrollVisibility)object);
            }
        }
    }
}
