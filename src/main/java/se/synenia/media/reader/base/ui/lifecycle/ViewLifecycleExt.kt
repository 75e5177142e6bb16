package se.synenia.media.reader.base.ui.lifecycle

import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

/** The lifecycle owner of the view's tree: its fragment's view, or its activity. */
val View.viewLifecycleOwner: LifecycleOwner
    get() = requireNotNull(findViewTreeLifecycleOwner()) { "$this is not in a view tree with a lifecycle owner" }

/** A scope cancelled when the owner is destroyed. */
val LifecycleOwner.viewLifecycleScope: LifecycleCoroutineScope
    get() = lifecycleScope
