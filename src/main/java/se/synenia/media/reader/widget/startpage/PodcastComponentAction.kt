/*
 * Actions a start-page podcast component receives: setup, playback, queueing or opening of a
 * single episode, and opening the podcast list.
 */
package se.synenia.media.reader.widget.startpage

import se.synenia.prenly.domain.model.startpage.PodcastStartPageComponentParams

sealed interface PodcastComponentAction {
    /**
     * Carries the component's parameters together with its numeric id, so a handler knows which
     * component to set up.
     */
    data class Initialize(val params: PodcastStartPageComponentParams, val componentId: Int) : PodcastComponentAction

    data class PlayEpisode(val episode: PodcastEpisodeItem) : PodcastComponentAction
    data class PauseEpisode(val episode: PodcastEpisodeItem) : PodcastComponentAction
    data class QueueEpisode(val episode: PodcastEpisodeItem) : PodcastComponentAction
    data class RemoveQueuedEpisode(val episode: PodcastEpisodeItem) : PodcastComponentAction
    data class OpenEpisode(val episode: PodcastEpisodeItem) : PodcastComponentAction

    data object OpenPodcasts : PodcastComponentAction
}
