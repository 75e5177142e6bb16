/*
 * Stores the access token of a successful authentication response in the repository's session, as
 * an Rx consumer of that response.
 */
package unnamed

import io.reactivex.rxjava3.functions.Consumer
import se.synenia.prenlyapi.api.model.authentication.AuthenticateAccessTokenResponseTO

/** Keeps the user token of a successful login. */
class AuthTokenConsumer(private val repository: PrenlyRepository) : Consumer<AuthenticateAccessTokenResponseTO> {
    override fun accept(response: AuthenticateAccessTokenResponseTO) {
        repository.authSession.saveUserToken(response.accessToken)
    }
}
