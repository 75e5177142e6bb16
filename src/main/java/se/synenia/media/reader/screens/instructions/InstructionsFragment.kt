/*
 * Shows the first-run instructions. The Get started button stores that the app has been started
 * and asks the hosting StartPageActivity to remove this fragment.
 */
package se.synenia.media.reader.screens.instructions

import android.os.Bundle
import android.view.View
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.fragment.BaseFragment
import se.synenia.media.reader.utils.Preferences

/** The first-run instructions; "Get started" marks the app as started and closes them. */
class InstructionsFragment : BaseFragment(R.layout.fragment_instructions) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A clickable, focusable root takes the taps and focus itself, so they do not reach the
        // views behind it.
        view.isClickable = true
        view.isFocusable = true
        view.findViewById<View>(R.id.instructions_get_started_button).setOnClickListener {
            // The flag is stored first; if the host is not a StartPageActivity, the fragment stays
            // open.
            Preferences.setAppStartedBefore(true)
            (activity as? StartPageActivity)?.startRemoveInstructionsFragmentFlow()
        }
    }
}
