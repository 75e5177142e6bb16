package se.synenia.media.reader.widget.startpage

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

/** One component of the start page, created by StartPageView for a part of the start page layout. */
abstract class StartPageProgressComponent {
    /** Whether StartPageView adds the view that create returns to its content. */
    abstract fun shouldAddToScrollView(): Boolean

    /** Called after the component's view is added. */
    abstract fun setupContent()

    /**
     * keyPrefix is also what StartPageView passes to onSaveInstanceState for this component's
     * keys.
     */
    abstract fun create(
        context: Context?,
        parent: ViewGroup?,
        startPageView: StartPageView?,
        savedInstanceState: Bundle?,
        keyPrefix: String?,
    ): View

    /** The start page has new data. */
    abstract fun hidePlaceholder()

    /** Thumbnails are to be loaded again. */
    abstract fun invalidate()

    abstract fun onSaveInstanceState(outState: Bundle, keyPrefix: String)

    /**
     * Called from StartPageView.onDetach; the entry stays in the list afterwards.
     */
    abstract fun onDestroyView()

    /**
     * Called by clearEntries after the component's view has been removed from the content.
     */
    abstract fun onDestroyEntry()
}
