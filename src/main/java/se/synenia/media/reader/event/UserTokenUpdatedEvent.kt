package se.synenia.media.reader.event

/** The user's token changed; an empty token means the user was logged out. */
class UserTokenUpdatedEvent(val token: String)
