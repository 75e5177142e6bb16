/*
 * Captures a view model and one string; invoke adds a second string and passes all three to
 * playEpisodeAudio, captured value first, invoke argument last.
 */
package se.synenia.media.reader.screens.podcastepisode;

import unnamed.Function1;

public final class PlayEpisodeHandler
        implements Function1 {
    public final String value;
    public final PodcastEpisodeViewModel viewModel;

    public PlayEpisodeHandler(PodcastEpisodeViewModel podcastEpisodeViewModel, String string) {
        this.value = string;
        this.viewModel = podcastEpisodeViewModel;
    }

    @Override
    public final Object invoke(Object object) {
        return PodcastEpisodeViewModel$playEpisode$1.playEpisodeAudio(this.value, this.viewModel, (String)object);
    }
}
