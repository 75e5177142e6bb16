/*
 * Handles incoming Firebase data messages and token refreshes for the built-in push path. Each
 * message takes one of three paths: a silent_push key starts a background issue download, a
 * non-blank title or body becomes a shown notification, and anything else is dropped. Token
 * changes are stored and then reported through the repository on a background dispatch. The
 * user-info, init and enable/disable hooks do nothing here.
 */
package se.synenia.media.reader.pushmessages

import android.app.Application
import android.content.Context
import android.net.Uri
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.Json
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.pushmessages.entity.NotificationDestinationTarget
import se.synenia.media.reader.thread.Dispatch
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.StringUtils
import se.synenia.media.reader.utils.serialization.getDefaultJson
import se.synenia.prenly.domain.model.Repository
import se.synenia.prenly.domain.model.UserWithLoginStatus

class PrenlyPushMessagesProvider(
    private val repository: Repository,
) : PushMessagesProvider {

    override fun onFirebaseTokenChanged(instanceId: String) {
        // The repository report returns its response directly, so the work runs on a background
        // dispatch; the companion helper gets this provider so it can reach the repository.
        Dispatch.async.bg { handleFirebaseTokenChanged(instanceId, this) }
    }

    override fun onMessageReceived(context: Context, remoteMessage: RemoteMessage): Boolean {
        val messageTitle = remoteMessage.data[PAYLOAD_TITLE]
        val messageBody = remoteMessage.data[PAYLOAD_BODY]
        // The presence of silent_push, whatever its value, takes precedence, so such a message
        // never shows a notification even if it has a title.
        if (remoteMessage.data[PAYLOAD_SILENT_PUSH] != null) {
            handleDownloadPush(context, remoteMessage)
        } else if (isNotificationMessage(messageTitle, messageBody)) {
            // A missing uid or sent_at becomes an empty string, because the metadata fields are
            // non-null.
            val uid = remoteMessage.data[PAYLOAD_UID] ?: ""
            val sentAt = remoteMessage.data[PAYLOAD_SENT_AT] ?: ""
            // open_page holds JSON for a NotificationDestinationTarget; if parsing fails, the
            // failure is logged and the target stays null, so the notification gets no page uri.
            val openPageUri = remoteMessage.data[PAYLOAD_OPEN_PAGE]?.let { uri ->
                val open = runCatching {
                    Json.getDefaultJson().decodeFromString<NotificationDestinationTarget>(uri)
                }
                open.exceptionOrNull()?.let { LoggerHolder.logger.logException() }
                open.onSuccess { LoggerHolder.logger.logWarning(it.toString()) }
                open.getOrNull()
            }
            val messageMetadata = PushMessageMetadata(
                uid = uid,
                sentAt = sentAt,
                title = messageTitle,
                body = messageBody.orEmpty(),
                customTabBaseUri = (openPageUri as? NotificationDestinationTarget.CustomTab)?.baseUri
            )
            handleNotification(
                context = context,
                pushMessageMetadata = messageMetadata,
                openPageUri = openPageUri?.uri
            )
        }
        // Returns true in every branch, including messages that are neither silent nor
        // displayable.
        return true
    }

    override fun onUserInfoUpdated(userWithLoginStatus: UserWithLoginStatus) = Unit

    override fun onApplicationOnCreateInit(applicationContext: Application) = Unit

    override fun enableCustomPushProvider() = Unit

    override fun disableCustomPushProvider() = Unit

    private fun handleNotification(
        context: Context,
        pushMessageMetadata: PushMessageMetadata,
        openPageUri: Uri?,
    ) {
        NotificationUtils.showPushNotification(context, pushMessageMetadata, openPageUri)
    }

    private fun isNotificationMessage(
        messageTitle: String?,
        messageBody: String?,
    ): Boolean {
        val titleIsNotEmpty = StringUtils.isNotBlankOrEmpty(messageTitle)
        val bodyIsNotEmpty = StringUtils.isNotBlankOrEmpty(messageBody)
        // Either field alone is enough: for example, title "News" with a null body still shows a
        // notification, with body "".
        return titleIsNotEmpty || bodyIsNotEmpty
    }

    private fun handleDownloadPush(context: Context, remoteMessage: RemoteMessage) {
        val titleId = remoteMessage.data["title_id"]
        val issueId = remoteMessage.data["issue_id"]
        val sentTime = remoteMessage.sentTime
        // Both ids are required, and the silent push is ignored if either one is absent; the
        // message's sentTime is passed along with them.
        if (titleId != null && issueId != null) {
            PrenlyIssueManager.getInstance().startDownloadIssueJob(context, titleId, issueId, sentTime)
        }
    }

    companion object {
        private const val PAYLOAD_TITLE = "title"
        private const val PAYLOAD_BODY = "body"
        private const val PAYLOAD_UID = "uid"
        private const val PAYLOAD_SENT_AT = "sent_at"

        private const val PAYLOAD_SILENT_PUSH = "silent_push"
        private const val PAYLOAD_OPEN_PAGE = "open_page"

        /**
         * The id is stored before the report is sent, so it stays saved even when the report fails
         * or throws.
         */
        private fun handleFirebaseTokenChanged(
            instanceId: String,
            provider: PrenlyPushMessagesProvider,
        ) {
            try {
                Preferences.setFirebaseInstanceId(instanceId)
                with(provider) {
                    val response = repository.sendReport(instanceId)
                    if (response.indicatesSuccess()) {
                        // After a successful report, the provider's enable hook runs only if the
                        // app has not started before; a failed response has its error logged
                        // instead.
                        if (!Preferences.hasAppStartedBefore()) {
                            enableCustomPushProvider()
                        }
                    } else LoggerHolder.logger.logError(response.error)
                }

            } catch (e: Exception) {
                // Any exception from storing or reporting is logged and swallowed, so the
                // background task ends without rethrowing.
                LoggerHolder.logger.logException()
            }
        }
    }
}
