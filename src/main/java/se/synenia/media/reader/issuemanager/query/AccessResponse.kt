package se.synenia.media.reader.issuemanager.query

/** Answer to an access check: access is granted when error is null. */
class AccessResponse(val error: Throwable?)
