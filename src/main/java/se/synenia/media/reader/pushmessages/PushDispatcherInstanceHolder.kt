/*
 * Keeps one shared PushMessagesDispatcher per process, created lazily with double-checked locking.
 */
package se.synenia.media.reader.pushmessages

import se.synenia.prenly.domain.model.Repository

/**
 * Holder class dispatcher to prevent
 * multiple subscriptions on PrenlyPushMessagesProvider
 */
class PushDispatcherInstanceHolder {
    companion object {
        /**
         * Volatile makes the unlocked first read see an instance that another thread has fully
         * published.
         */
        @Volatile
        private var INSTANCE: PushMessagesDispatcher? = null

        fun pushMessagesDispatcher(repository: Repository): PushMessagesDispatcher {
            return INSTANCE ?: synchronized(this) {
                // Once an instance exists, the repository passed on later calls is ignored.
                val instance = INSTANCE ?: PushMessagesDispatcher(repository)
                INSTANCE = instance
                instance
            }
        }
    }

}
