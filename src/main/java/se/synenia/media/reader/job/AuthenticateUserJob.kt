package se.synenia.media.reader.job

import se.synenia.media.reader.utils.OneArgFunction
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.prenly.domain.model.HttpError

/**
 * Logs the user in with user name and password. The listener gets null on success, else the
 * error; removeOldestToken lets the server sign out the oldest device when too many are signed in.
 */
class AuthenticateUserJob(
    private val username: String?,
    private val password: String?,
    private val removeOldestToken: Boolean,
    private val listener: OneArgFunction<HttpError>?
) : Runnable {
    override fun run() {
        // A null user name or password is sent as an empty string.
        val error = RepositoryFactory.obtainRepo()
            .authenticate(username.orEmpty(), password.orEmpty(), removeOldestToken).error
        // Errors that are not HttpError are wrapped in a PrenlyHttpError with their message, so
        // the listener sees only an HttpError or null.
        listener?.call(error?.let { it as? HttpError ?: HttpError.PrenlyHttpError(it.message) })
    }
}
