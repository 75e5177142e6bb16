package se.synenia.media.reader.touch_dispatcher

/** What happens to a gesture that starts on a view. */
enum class StandardAction {
    /** The gesture goes to the view as usual. */
    ACCEPT,

    /** The view keeps the whole gesture; no parent may take it over. */
    STEAL_FROM_PARENTS,

    /** A tap on the view goes to no view (only the layout's touch listener sees it); a drag goes on as usual. */
    IGNORE,
}
