package se.synenia.media.reader.event.net

import se.synenia.media.reader.utils.ConnectivityUtils

/** A server call failed because the device could not reach the server; cause tells why. */
class NoInternetConnectionEvent @JvmOverloads constructor(@JvmField val cause: NoInternetCause = NoInternetCause.NO_INTERNET) {
    /**
     * The cause is decided when the event is built, so it reflects connectivity at that moment
     * rather than when a subscriber handles it.
     */
    companion object {
        /** Without a connection the cause is no internet, else the server did not answer. */
        @JvmStatic
        fun autoDetermineCause() = NoInternetConnectionEvent(
            if (ConnectivityUtils.isConnectedToInternet()) NoInternetCause.UNREACHABLE_SERVER else NoInternetCause.NO_INTERNET
        )
    }
}
