package se.synenia.media.reader.widget.startpage
// TEMP placeholder until issue 11 lands (never committed)
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import se.synenia.prenly.domain.model.StartPageData
import se.synenia.prenly.domain.model.UserPreferredTitle
class StartPageView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun init(checksum: String, titlesChecksum: String?, data: StartPageData, savedInstanceState: Bundle?, userPreferredTitle: UserPreferredTitle?) {}
    fun viewRefreshed() {}
    fun reloadThumbnailsIfNeeded() {}
    fun onSaveInstanceState(outState: Bundle) {}
    fun onDetach() {}
    fun destroy() {}
    fun clearEntries() {}
}
class PodcastStartPageViewModel(p: se.synenia.media.reader.podcastmanager.PodcastManager) : androidx.lifecycle.ViewModel()
