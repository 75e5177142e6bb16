/*
 * Reports internet reach by asking the application context's ConnectivityManager about the active
 * network only.
 */
package se.synenia.media.reader.utils

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.getSystemService
import se.synenia.media.reader.activity.SyneniaReaderApplication

object ConnectivityUtils {
    /** True when the device has a network that reaches the internet. */
    @JvmStatic
    fun isConnectedToInternet(): Boolean {
        // Without a manager, no connection is reported.
        val manager = SyneniaReaderApplication.getContext().getSystemService<ConnectivityManager>() ?: return false
        // A missing active network or missing capabilities gives false.
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
