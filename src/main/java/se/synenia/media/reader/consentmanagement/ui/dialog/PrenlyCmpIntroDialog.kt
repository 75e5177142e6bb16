/*
 * Non-cancellable alert dialog that asks for consent under a PrenlyCmp configuration set by
 * newInstance. Accept all and reject all write through PrenlyConsentStorage, and subscribe starts
 * each save without waiting on it. The settings button hands over to ConsentManagementModuleHolder
 * for the per-purpose dialog. Without a configuration the dialog dismisses itself at once.
 */
package se.synenia.media.reader.consentmanagement.ui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import se.synenia.media.reader.R
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.consentmanagement.PrenlyConsentStorage
import se.synenia.prenly.domain.consentmanagement.PrenlyCmp

/** The app's own consent notice: accept all, reject all, or choose per purpose. */
internal class PrenlyCmpIntroDialog : DialogFragment() {

    /**
     * Held only in this instance, so a fragment that the framework recreates has null here and
     * closes itself in onCreateDialog.
     */
    private var cmp: PrenlyCmp? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps do not close the dialog, so the user has to choose one of
        // the three buttons.
        isCancelable = false
        // The configuration is not kept across a process restart; the start page asks again then.
        val cmp = cmp ?: return super.onCreateDialog(savedInstanceState).also { dismissAllowingStateLoss() }
        val storage = PrenlyConsentStorage.instance(requireContext().applicationContext)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.cmp_intro_title)
            .setMessage(R.string.cmp_intro_message)
            .setPositiveButton(R.string.cmp_accept_all) { _, _ -> storage.saveAllAccepted(cmp).subscribe() }
            .setNegativeButton(R.string.cmp_reject_all) { _, _ -> storage.saveAllRejected(cmp).subscribe() }
            .setNeutralButton(R.string.cmp_settings) { _, _ ->
                ConsentManagementModuleHolder.displayCmpSettingsDialog(requireActivity())
            }
            .create()
    }

    /**
     * showNow adds the fragment synchronously, so the dialog is already added when this returns.
     */
    fun showNow(activity: FragmentActivity) = showNow(activity.supportFragmentManager, TAG)

    companion object {
        const val TAG = "PrenlyCmpIntroDialog"

        // Use this instead of the constructor: a plain instance has no configuration and dismisses
        // itself.
        fun newInstance(cmp: PrenlyCmp) = PrenlyCmpIntroDialog().also { it.cmp = cmp }
    }
}
