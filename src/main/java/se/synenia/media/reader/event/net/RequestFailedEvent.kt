package se.synenia.media.reader.event.net

/** A request to the server failed. */
class RequestFailedEvent
