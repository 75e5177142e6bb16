package se.synenia.media.reader.screens.podcastepisode.view;

import se.synenia.media.reader.screens.podcastepisode.PodcastEpisodeAction;

import unnamed.Function1;

// Function wrapper that forwards an episode action to the screen's composable singleton
public final class PodcastEpisodeActionFunction implements Function1
{
    /**
     * The cast means any argument that is not a PodcastEpisodeAction fails here with
     * ClassCastException before the singleton is reached.
     */
    @Override
    public final Object invoke(Object action)
    {
        return ComposableSingletons$PodcastEpisodeScreenKt$1.onPageAction((PodcastEpisodeAction) action);
    }
}
