package se.synenia.media.reader.job

import se.synenia.media.reader.utils.OneArgFunction
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.prenly.domain.model.HttpError

/**
 * Logs the user in with user name and password. The listener gets null on success, else the
 * error. With askPolite the server refuses with MaxUserTokensReached when too many devices are
 * signed in; without it, it signs out the oldest one.
 */
class AuthenticateUserJob(
    private val username: String?,
    private val password: String?,
    private val askPolite: Boolean,
    private val listener: OneArgFunction<HttpError>?
) : Runnable {
    override fun run() {
        val error = RepositoryFactory.obtainRepo()
            .authenticate(username.orEmpty(), password.orEmpty(), askPolite).error
        listener?.call(error?.let { it as? HttpError ?: HttpError.PrenlyHttpError(it.message) })
    }
}
