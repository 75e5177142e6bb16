package se.synenia.media.reader.event.net

/** A server call failed because the device could not reach the server. */
class NoInternetConnectionEvent
