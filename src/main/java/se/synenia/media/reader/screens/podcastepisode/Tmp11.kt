package se.synenia.media.reader.screens.podcastepisode
// TEMP placeholder until issue 11 lands (never committed)
class PodcastEpisodeViewModel(a: String, b: String, c: String, d: String, e: String?, p: se.synenia.media.reader.podcastmanager.PodcastManager) : androidx.lifecycle.ViewModel()
class PodcastEpisodeActivity : android.app.Activity() {
    companion object {
        fun podcastEpisodeIntent(context: android.content.Context, a: String, b: String?, c: String?, d: String, e: Any?) = android.content.Intent(context, PodcastEpisodeActivity::class.java)
    }
}
