package se.synenia.media.reader.event.net

import se.synenia.media.reader.thread.EventBus

/** The device can reach the internet again. */
class InternetRestoredEvent {
    companion object {
        /**
         * JvmStatic lets Java callers write InternetRestoredEvent.post() instead of going through
         * Companion.
         */
        @JvmStatic
        fun post() = EventBus.getDefault().post(InternetRestoredEvent())
    }
}
