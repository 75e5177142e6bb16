package se.synenia.media.reader.screens.archive.titleselectordialog

/** The titles filter as the archive shows it. */
data class TitleFilterList(
    @JvmField val isAllSelected: Boolean,
    val titles: List<TitleFilter>,
    val singleSelection: Boolean,
) {
    /** The selected titles that can be picked now. */
    fun getEnabledTitles(): List<TitleFilter> = titles.filter { it.selected && it.enabled }

    /**
     * True if at least one selected title can be searched. False for an empty list.
     */
    fun hasSearchableTitles(): Boolean = titles.any { it.selected && it.searchable }

    fun titleCount(): Int = titles.size

    fun getSelectedTitleIds(): List<Int> = titles.filter { it.selected }.map { it.id }

    fun getSelectedSearchableTitleIds(): List<Int> = titles.filter { it.selected && it.searchable }.map { it.id }
}
