package se.synenia.media.reader.titlemanager.model

/** The title the user picked as theirs, if any. */
sealed class UserTitleSelection {
    /**
     * All instances are equal, so any new NotSelected equals another.
     */
    class NotSelected : UserTitleSelection() {
        override fun equals(other: Any?): Boolean = other is NotSelected

        override fun hashCode(): Int = 0
    }

    data class SelectedTitle(@JvmField val titleId: Int) : UserTitleSelection()
}
