package se.synenia.media.reader.database

/** The list of titles has changed. */
class TitleListUpdatedEvent
