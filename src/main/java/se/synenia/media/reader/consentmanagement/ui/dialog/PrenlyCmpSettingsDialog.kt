/*
 * Multi-choice alert dialog for a PrenlyCmp configuration given by newInstance, with one row per
 * purpose in the configuration's order. The checked array starts from each purpose's approved flag
 * and then follows the user's allowed taps. Save copies each purpose with its checked state and
 * stores the list through PrenlyConsentStorage. Without a configuration the dialog dismisses
 * itself.
 */
package se.synenia.media.reader.consentmanagement.ui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import se.synenia.media.reader.R
import se.synenia.media.reader.consentmanagement.PrenlyConsentStorage
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.consentmanagement.PrenlyCmp

/** The app's own consent settings: one switch per purpose; purposes that are not changeable stay as they are. */
internal class PrenlyCmpSettingsDialog : DialogFragment() {

    private var cmp: PrenlyCmp? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val cmp = cmp ?: return super.onCreateDialog(savedInstanceState).also { dismissAllowingStateLoss() }
        val purposes = cmp.config.texts.purposes
        // Working state indexed like purposes. Labels, checked and purposes must stay the same
        // length and order, because the listener and Save match them by index.
        val checked = BooleanArray(purposes.size) { purposes[it].approved }
        val labels = purposes.map { purpose ->
            when (Cmp.Purpose.byId(purpose.id)) {
                Cmp.Purpose.NECESSARY -> getString(R.string.cmp_purpose_necessary)
                Cmp.Purpose.FUNCTIONAL -> getString(R.string.cmp_purpose_functional)
                Cmp.Purpose.ANALYTICAL -> getString(R.string.cmp_purpose_analytical)
                Cmp.Purpose.MARKETING -> getString(R.string.cmp_purpose_marketing)
                null -> purpose.id
            }
        }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.cmp_settings)
            .setMultiChoiceItems(labels, checked.copyOf()) { dialog, which, isChecked ->
                if (purposes[which].changeable) {
                    checked[which] = isChecked
                } else {
                    (dialog as AlertDialog).listView.setItemChecked(which, checked[which])
                }
            }
            .setPositiveButton(R.string.cmp_save) { _, _ ->
                val chosen = purposes.mapIndexed { i, purpose -> purpose.copy(approved = checked[i]) }
                // subscribe() starts the save without waiting for it to finish.
                PrenlyConsentStorage.instance(requireContext().applicationContext).saveConsents(cmp, chosen).subscribe()
            }
            .create()
    }

    fun show(activity: FragmentActivity) = show(activity.supportFragmentManager, TAG)

    companion object {
        const val TAG = "PrenlyCmpSettingsDialog"

        // The only way to give the dialog its configuration.
        fun newInstance(cmp: PrenlyCmp) = PrenlyCmpSettingsDialog().also { it.cmp = cmp }
    }
}
