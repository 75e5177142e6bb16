/*
 * Passes a scroll-visibility change to one of two screen handlers, along with a stored callback.
 * The integer given at construction decides which handler receives it.
 */
package se.synenia.media.reader.screens.podcastepisode.view;

import se.synenia.media.reader.ui.view.ConnectedScrollVisibility;

import unnamed.Function1;

public final class VisibilityBranchFunction implements Function1
{
    /**
     * This value is set once in the constructor. Only 0 is told apart from the rest, so 1, 2 and
     * -1 all take the second handler.
     */
    public final int branch;
    public final Function1 delegate;

    public VisibilityBranchFunction( int branch, Function1 delegate)
    {
        this.branch = branch;
        this.delegate = delegate;
    }

    @Override
    public final Object invoke(Object value)
    {
        int branch = this.branch;
        Function1 delegate = this.delegate;
        // If invoked with anything other than a ConnectedScrollVisibility, this cast throws
        // ClassCastException.
        ConnectedScrollVisibility visibility = (ConnectedScrollVisibility) value;
        // Branch 0 is the regular content, any other value the tablet content
        switch( branch)
        {
            case 0:
                return PodcastEpisodeScreenKt$Content$1$2.scrollVisibilityChanged( delegate, visibility);
            default:
                return PodcastEpisodeScreenKt$TabletContent$1$2.scrollVisibilityChanged( delegate, visibility);
        }
    }
}
