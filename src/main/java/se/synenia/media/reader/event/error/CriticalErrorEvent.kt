package se.synenia.media.reader.event.error

/** A job failed in a way the user must hear of: the job's class and why. */
class CriticalErrorEvent(@JvmField val mSender: Class<*>, @JvmField val mReason: Any)
