/*
 * Always returns no custom push provider, so only the built-in provider handles push events.
 */
package se.synenia.media.reader.pushmessages

import se.synenia.prenly.domain.model.Repository

object CustomPushProviderFactory {

    fun getCustomPushMessagesProvider(repository: Repository): PushMessagesProvider? =
        null

}
