package unnamed

import se.synenia.tts.Voice

/** The current voice; null before the engines have started or when they have none. */
class VoiceState(@JvmField val voice: Voice?)
