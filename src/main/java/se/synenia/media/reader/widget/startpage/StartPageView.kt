/*
 * Turns the layout parts of a StartPageData into components, each creating its view inside the
 * start_page_content child. The components and their views are kept in entries, in layout order.
 * The later lifecycle calls are passed to every entry in that order. A combined checksum stops
 * init from rebuilding an unchanged page. clearEntries removes the views, ends the components and
 * resets the checksum, so the next init builds again.
 */
package se.synenia.media.reader.widget.startpage

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import se.synenia.media.reader.R
import se.synenia.prenly.domain.model.StartPageData
import se.synenia.prenly.domain.model.UserPreferredTitle
import se.synenia.prenly.domain.model.startpage.StartPagePart
import se.synenia.prenly.domain.model.startpage.StartPagePartArticles
import se.synenia.prenly.domain.model.startpage.StartPagePartPodcast

/**
 * The home page (root of fragment_start_page): one component for each part of the start page
 * layout, in order, below the title picker row. Parts without a component class are not shown.
 */
class StartPageView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Pairs each component with the view its create returned, so the view can be removed later.
     */
    private val entries = mutableListOf<Pair<StartPageProgressComponent, View>>()
    /**
     * Null means nothing is shown, so the next init always builds.
     */
    private var shownChecksum: String? = null

    /**
     * Looked up on every access, so the layout must contain this id whenever the view builds or
     * clears entries.
     */
    private val content: ViewGroup get() = findViewById(R.id.start_page_content)

    /** Builds the components, unless this start page (same checksums) is already shown. */
    fun init(
        checksum: String,
        titlesChecksum: String?,
        data: StartPageData,
        savedInstanceState: Bundle?,
        userPreferredTitle: UserPreferredTitle?,
    ) {
        // A null titles checksum appears as the text "null", for example "abc/null", so repeated
        // calls with the same two values still match.
        val newChecksum = "$checksum/$titlesChecksum"
        // On a match the existing components stay and savedInstanceState is ignored.
        if (newChecksum == shownChecksum) return
        // Clearing resets shownChecksum to null, so the new checksum must be stored after it.
        clearEntries()
        shownChecksum = newChecksum
        // Keys use the part's index in the layout, so skipped parts leave gaps: for parts
        // [podcast, other, articles] the prefixes end in _0 and _2.
        data.layout.forEachIndexed { index, part ->
            val component = componentFor(part) ?: return@forEachIndexed
            val view = component.create(context, content, this, savedInstanceState, keyPrefix(index))
            // A component that declines is still set up and kept in entries.
            if (component.shouldAddToScrollView()) content.addView(view)
            component.setupContent()
            entries += component to view
        }
    }

    /**
     * Only podcast and article parts get a component; every other part yields null and is skipped.
     */
    private fun componentFor(part: StartPagePart): StartPageProgressComponent? = when (part) {
        is StartPagePartPodcast -> PodcastStartPageComponent(part.id, part.params)
        is StartPagePartArticles -> ArticlesStartPageComponent(part.id)
        else -> null
    }

    private fun keyPrefix(index: Int) = "start_page_component_$index"

    fun viewRefreshed() = entries.forEach { it.first.hidePlaceholder() }

    fun reloadThumbnailsIfNeeded() = entries.forEach { it.first.invalidate() }

    /**
     * Each component saves under a prefix from its position in entries.
     */
    fun onSaveInstanceState(outState: Bundle) =
        entries.forEachIndexed { index, entry -> entry.first.onSaveInstanceState(outState, keyPrefix(index)) }

    fun onDetach() = entries.forEach { it.first.onDestroyView() }

    fun destroy() = clearEntries()

    /**
     * Each view is removed from content before its component's onDestroyEntry runs.
     */
    fun clearEntries() {
        entries.forEach { (component, view) ->
            content.removeView(view)
            component.onDestroyEntry()
        }
        entries.clear()
        // Resetting here lets a later init with the same checksums rebuild.
        shownChecksum = null
    }
}
