package se.synenia.prenly.domain.model

/** How the preferred-title picker lays out titles. */
sealed class UserPreferredTitle {
    data object List : UserPreferredTitle()

    /**
     * In grid layout, showTitleName decides whether each title's name is shown.
     */
    data class Grid(val showTitleName: Boolean) : UserPreferredTitle()
}
