/*
 * Sends each push lifecycle event to the built-in provider and also to a custom provider when the
 * factory supplies one. Incoming messages go to the custom provider first and reach the built-in
 * one only when the custom provider does not return true. Initialisation creates the notification
 * channel, initialises both providers, and then subscribes once to user-info updates, which are
 * passed on to both providers.
 */
package se.synenia.media.reader.pushmessages

import android.app.Application
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import io.reactivex.rxjava3.disposables.Disposable
import se.synenia.prenly.domain.model.Repository

/**
 * Dispatch calls to appropriate implementation of PushMessagesProvider
 * @param repository repository to get user information
 */
class PushMessagesDispatcher(
    private val repository: Repository,
) {

    /**
     * Stays non-null after the first subscription, so repeated init calls keep a single
     * subscription.
     */
    private var userInfoUpdateSubscription: Disposable? = null

    //Providers are created lazily on first use
    private val prenlyPushProvider:PushMessagesProvider by lazy { PrenlyPushMessagesProvider(repository) }
    /**
     * The factory result, null included, is cached by lazy, so the factory runs at most once per
     * dispatcher.
     */
    private val customPushMessageProvider: PushMessagesProvider? by lazy { CustomPushProviderFactory.getCustomPushMessagesProvider(repository) }


    //Listen to prenly user notifications
    private fun watchUserInfoUpdated() {
        if (userInfoUpdateSubscription == null) {
            userInfoUpdateSubscription =
                repository.observeUserInfo().subscribe( { userInfo ->
                        prenlyPushProvider.onUserInfoUpdated(userInfo)
                        customPushMessageProvider?.onUserInfoUpdated(userInfo)
                    } , RxErrorHandlers.errorConsumer)
        }
    }

    fun onMessageReceived(context: Context, remoteMessage: RemoteMessage): Boolean {
        //first custom, then prenly
        if (customPushMessageProvider?.onMessageReceived(context, remoteMessage) != true) {
            prenlyPushProvider.onMessageReceived(context, remoteMessage)
        }
        // Always reports the message as handled, whatever the providers returned.
        return true
    }

    fun disableCustomPushProvider() {
        prenlyPushProvider.disableCustomPushProvider()
        customPushMessageProvider?.disableCustomPushProvider()
    }

    fun enableCustomPushProvider() {
        prenlyPushProvider.enableCustomPushProvider()
        customPushMessageProvider?.enableCustomPushProvider()
    }

    fun onApplicationOnCreateInit(applicationContext: Application) {
        NotificationUtils.createNotificationsChannelIfNecessary(applicationContext)
        prenlyPushProvider.onApplicationOnCreateInit(applicationContext)
        customPushMessageProvider?.onApplicationOnCreateInit(applicationContext)
        watchUserInfoUpdated()
    }

    fun onFirebaseTokenChanged(instanceId: String) {
        prenlyPushProvider.onFirebaseTokenChanged(instanceId)
        customPushMessageProvider?.onFirebaseTokenChanged(instanceId)
    }
}
