package se.synenia.media.reader.event.net

/** A server call failed because the device could not reach the server; cause tells why. */
class NoInternetConnectionEvent @JvmOverloads constructor(@JvmField val cause: NoInternetCause = NoInternetCause.NO_INTERNET)
