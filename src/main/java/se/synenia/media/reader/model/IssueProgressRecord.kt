package se.synenia.media.reader.model

/** A download's progress in percent, 100 when done. */
class IssueProgressRecord(@JvmField val progress: Int)
