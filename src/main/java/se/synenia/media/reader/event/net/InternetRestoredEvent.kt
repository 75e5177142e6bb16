package se.synenia.media.reader.event.net

/** The device can reach the internet again. */
class InternetRestoredEvent
