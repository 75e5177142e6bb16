package se.synenia.media.reader.screens.podcastepisode.view;

import unnamed.Function0;

// Function wrapper that forwards to the screen's composable singleton
public final class PodcastEpisodeComposableGetter implements Function0
{
    /**
     * Takes no arguments and returns whatever the singleton's onSimpleAction gives back, so
     * callers see it as a plain zero-argument function.
     */
    @Override
    public final Object invoke()
    {
        return ComposableSingletons$PodcastEpisodeScreenKt$1.onSimpleAction();
    }
}
