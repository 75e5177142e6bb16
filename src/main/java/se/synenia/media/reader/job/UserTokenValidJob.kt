package se.synenia.media.reader.job

import se.synenia.media.reader.event.ApiTokenNotValidEvent
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.prenly.domain.model.HttpError

/** Asks the server whether the logged-in user's token is still valid; when it is not, says so. */
class UserTokenValidJob : Runnable {
    override fun run() {
        // Makes no server call when no user is logged in.
        if (!UserManager.isLoggedIn()) return
        // Only a PrenlyHttpError counts as an invalid token. Other error types post nothing.
        if (RepositoryFactory.obtainRepo().userTokenValid().error is HttpError.PrenlyHttpError) {
            EventBus.getDefault().post(ApiTokenNotValidEvent())
        }
    }
}
