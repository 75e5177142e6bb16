/*
 * Defines the hooks a push provider implements, which the dispatcher calls for user updates, app
 * start, incoming messages, token refresh and enabling or disabling.
 */
package se.synenia.media.reader.pushmessages

import android.app.Application
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import se.synenia.prenly.domain.model.UserWithLoginStatus

interface PushMessagesProvider {

    fun onUserInfoUpdated(userWithLoginStatus: UserWithLoginStatus)

    fun onApplicationOnCreateInit(applicationContext: Application)

    /**
     * Returning true tells the dispatcher the message is handled, which stops the fallback to the
     * built-in provider.
     */
    fun onMessageReceived(context: Context, remoteMessage: RemoteMessage): Boolean

    fun onFirebaseTokenChanged(instanceId: String)

    fun enableCustomPushProvider()

    fun disableCustomPushProvider()
}
