package se.synenia.media.reader.event

/** The screen's orientation changed. */
class OrientationChangedEvent
