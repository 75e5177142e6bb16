package se.synenia.media.reader.event

/** A headset or media button was pressed: the reader starts or stops reading aloud. */
class MediaButtonEvent
