package se.synenia.media.reader.event

/** The server no longer accepts the user's token. */
class ApiTokenNotValidEvent
