package se.synenia.media.reader.screens.podcastdetails
// TEMP placeholder until issue 11 lands (never committed)
class PodcastDetailsViewModel(a: String, p: se.synenia.media.reader.podcastmanager.PodcastManager) : androidx.lifecycle.ViewModel()
class PodcastDetailsActivity : android.app.Activity() {
    companion object {
        fun podcastDetailsIntent(context: android.content.Context, slug: String) = android.content.Intent(context, PodcastDetailsActivity::class.java)
        fun startPodcastDetailsActivity(context: android.content.Context, slug: String) {}
    }
}
