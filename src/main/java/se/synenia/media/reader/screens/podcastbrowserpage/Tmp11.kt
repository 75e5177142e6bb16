package se.synenia.media.reader.screens.podcastbrowserpage
// TEMP placeholder until issue 11 lands (never committed)
import android.content.Context
import android.content.Intent
class PodcastBrowserActivity : se.synenia.media.reader.activity.BaseFragmentActivity() {
    companion object { fun podcastBrowserIntent(context: Context) = Intent(context, PodcastBrowserActivity::class.java) }
}
class PodcastBrowserViewModel(p: se.synenia.media.reader.podcastmanager.PodcastManager) : androidx.lifecycle.ViewModel()
class PodcastBrowserFragment : androidx.fragment.app.Fragment()
