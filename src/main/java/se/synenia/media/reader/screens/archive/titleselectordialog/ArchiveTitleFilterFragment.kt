/*
 * Builds an AlertDialog that lists the archive titles from the title cache, sorted, and checks
 * them against the selection stored by the filter manager. In single mode a tap saves and closes
 * the dialog at once. In multi mode taps only edit a check array, OK saves it and Cancel leaves
 * the stored state unchanged. Saving a selection that covers every archive title resets the
 * filters instead of storing the list, and after either kind of save the listener is told.
 */
package se.synenia.media.reader.screens.archive.titleselectordialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManagerImpl
import se.synenia.media.reader.base.R
import se.synenia.media.reader.database.TitleCache
import se.synenia.media.reader.utils.TitleUtils

/**
 * Picks the archive titles to show: one (single selection) or several. Argument "filtermode" 2
 * offers only searchable titles, 1 all archive titles; the titles not offered keep their state.
 */
class ArchiveTitleFilterFragment : DialogFragment() {
    fun interface TitlesSelectListener {
        fun onTitlesSelected()
    }

    private var titlesSelectListener: TitlesSelectListener? = null
    private val filterManager = ArchiveFilterManagerImpl()

    fun setTitlesSelectListener(listener: TitlesSelectListener) {
        titlesSelectListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val searchableOnly = args.getInt(ARG_FILTER_MODE, FILTER_MODE_ALL) == FILTER_MODE_SEARCHABLE
        // distinct() keeps each title once even when the cache holds it under more than one key.
        val archiveTitles = TitleCache.getTitles().values.filter { it.isVisibleInArchive() }.distinct().toMutableList()
        TitleUtils.sortTitles(archiveTitles)
        val offered = archiveTitles.filter { !searchableOnly || it.isUserSearchable }
        val stored = filterManager.getArchiveFilterTitles()
        // A title counts as selected when all titles are selected, or when the stored map has no
        // false entry for its id. Ids missing from the map therefore count as selected. The
        // selection covers all archive titles, not only the offered ones.
        val selected = archiveTitles.filter { stored.isAllTitlesSelected || stored.archiveFilterTitles["${it.id}"] != false }
            .mapTo(HashSet()) { it.id }
        val names = offered.map { it.name ?: "" }.toTypedArray()
        val builder = AlertDialog.Builder(requireContext()).setTitle(R.string.action_titles)
        if (args.getBoolean(ARG_SINGLE_SELECTION)) {
            // -1 leaves every row unchecked. Otherwise the first offered title in the selection is
            // preset: with titles 3 and 7 selected and only 7 offered, the row for 7 is checked.
            val checked = if (stored.isAllTitlesSelected) -1 else offered.indexOfFirst { it.id in selected }
            builder.setSingleChoiceItems(names, checked) { dialog, which ->
                save(archiveTitles.size, setOf(offered[which].id))
                dialog.dismiss()
            }
        } else {
            // checked is shared with the click lambda, so a tap only flips this array until OK is
            // pressed.
            val checked = BooleanArray(offered.size) { offered[it].id in selected }
            builder.setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    offered.forEachIndexed { i, title -> if (checked[i]) selected.add(title.id) else selected.remove(title.id) }
                    // Offered titles take their state from checked while the others keep theirs.
                    // For example, with 5 archive titles and all 5 checked, the set has size 5 and
                    // the filters are reset.
                    save(archiveTitles.size, selected)
                }
                .setNegativeButton(android.R.string.cancel, null)
        }
        return builder.create()
    }

    private fun save(titleCount: Int, selected: Set<Int>) {
        // The comparison is by count alone: a set as large as the number of archive titles counts
        // as all titles selected.
        if (selected.size == titleCount) filterManager.resetIssueFilters() else filterManager.setSelectedTitles(selected)
        titlesSelectListener?.onTitlesSelected()
    }

    private companion object {
        const val ARG_FILTER_MODE = "filtermode"
        const val ARG_SINGLE_SELECTION = "singleTitleSelection"
        const val FILTER_MODE_ALL = 1
        const val FILTER_MODE_SEARCHABLE = 2
    }
}
