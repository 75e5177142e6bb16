package se.synenia.media.reader.screens.startpage

/** A tab page that reacts when its tab is selected again while shown. */
interface ReselectableTab {
    fun onReselected()
}
