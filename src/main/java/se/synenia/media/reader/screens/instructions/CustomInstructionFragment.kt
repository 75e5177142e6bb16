/*
 * Shows the onboarding instructions screen as a full-screen layer. Its button records that the app
 * has been started and asks the hosting start page to remove the instructions.
 */
package se.synenia.media.reader.screens.instructions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import se.synenia.media.reader.R
import se.synenia.media.reader.activity.StartPageActivity
import se.synenia.media.reader.databinding.LayoutCustomInstructionsBinding
import se.synenia.media.reader.utils.Preferences

class CustomInstructionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        LayoutCustomInstructionsBinding.inflate(inflater, container, false)
        return inflater.inflate(R.layout.layout_custom_instructions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Making the root focusable as well as clickable keeps it taking the touch events itself,
        // so nothing beneath the overlay reacts.
        view.isClickable = true // Just to make sure no buttons behind get clicked
        view.isFocusable = true
        view.findViewById<View>(R.id.custom_instructions_get_started_button).setOnClickListener {
            // The flag is stored before the host is asked to remove the screen. It is stored even
            // when the host is not a StartPageActivity, and in that case the screen stays visible.
            Preferences.setAppStartedBefore(true)
            val activity = requireActivity()
            if (activity is StartPageActivity) {
                activity.startRemoveInstructionsFragmentFlow()
            }
        }
    }

}
