package se.synenia.media.reader.event

/** The start page fetches its issue lists again; its components refresh. */
class UpdateComponentsEvent
