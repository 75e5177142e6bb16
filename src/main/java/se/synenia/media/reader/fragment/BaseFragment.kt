package se.synenia.media.reader.fragment

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider
import se.synenia.media.reader.thread.EventBus

/**
 * A fragment that receives EventBus events (its onEvent/onEventMainThread methods) while started,
 * with a scope that ends subscriptions at the lifecycle event that matches their start.
 */
open class BaseFragment : Fragment {
    constructor() : super()
    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    @JvmField
    val lifecycleScopeProvider: AndroidLifecycleScopeProvider = AndroidLifecycleScopeProvider.from(this)

    override fun onStart() {
        super.onStart()
        // Registers only when not registered yet, so a repeated start never registers the fragment
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        // Unregisters before super.onStop, so events reach the fragment only between start and
        // stop.
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
}
