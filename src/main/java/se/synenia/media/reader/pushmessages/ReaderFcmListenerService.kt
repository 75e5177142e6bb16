/*
 * Receives Firebase Cloud Messaging callbacks and forwards each message and each new token to the
 * shared dispatcher, passing the service itself as the context.
 */
package se.synenia.media.reader.pushmessages

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import se.synenia.media.reader.utils.RepositoryFactory

class ReaderFcmListenerService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        //Always delegate to singleton push dispatcher (never to do logic in the service class)
        PushDispatcherInstanceHolder.pushMessagesDispatcher(RepositoryFactory.obtainRepo())
            .onMessageReceived(this, remoteMessage )
    }

    /**
     * The repository obtained here is used only if no dispatcher exists yet.
     */
    override fun onNewToken(instanceId: String) {
        PushDispatcherInstanceHolder.pushMessagesDispatcher(RepositoryFactory.obtainRepo() )
            .onFirebaseTokenChanged(instanceId)
    }

}
