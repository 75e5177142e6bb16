package se.synenia.media.reader.screens.archive.titleselectordialog

/** One title in the titles filter; a disabled one cannot be picked (not searchable in a search). */
data class TitleFilter(
    val id: Int,
    val name: String?,
    val selected: Boolean,
    val enabled: Boolean,
    val searchable: Boolean,
    val type: Type,
) {
    /**
     * Only one kind of entry exists.
     */
    enum class Type { TITLE }
}
