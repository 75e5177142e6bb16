/*
 * Supplies the signed user data by delegating to the repository that RepositoryFactory returns on
 * each call.
 */
package se.synenia.media.reader.account.service

import io.reactivex.rxjava3.core.Observable
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.prenly.domain.account.service.UserDataProvider
import se.synenia.prenly.domain.model.net.DataResult

/** The user's data as the server signs it. */
class PrenlyUserDataProvider : UserDataProvider {
    override fun getUserDataJwt(): Observable<DataResult<String>> = RepositoryFactory.obtainRepo().getUserDataJwt()
}
