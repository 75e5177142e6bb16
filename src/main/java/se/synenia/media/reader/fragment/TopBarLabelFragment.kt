package se.synenia.media.reader.fragment

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

/** A tab page whose top bar shows the label the tab was configured with, or a default one. */
abstract class TopBarLabelFragment : BaseFragment {
    constructor() : super()
    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    fun setLabelParam(label: String?) {
        // Keeps any arguments already set and only adds or replaces the label.
        arguments = (arguments ?: Bundle()).apply { putString(ARG_EXTRA_LABEL, label) }
    }

    fun getFragmentLabel(@StringRes defaultLabel: Int): String =
        arguments?.getString(ARG_EXTRA_LABEL)?.takeIf { it.isNotEmpty() } ?: getString(defaultLabel)

    companion object {
        const val ARG_EXTRA_LABEL = "ARG_EXTRA_LABEL"
    }
}
