package unnamed

import se.synenia.media.reader.base.R

/** Colours the app falls back to when the configuration gives none. */
object ColorDefaults {
    /**
     * A colour resource id, not a colour value; it needs a Context to resolve.
     */
    val startPageTopBarBackgroundDefault: Int = R.color.start_page_top_bar_background
}
