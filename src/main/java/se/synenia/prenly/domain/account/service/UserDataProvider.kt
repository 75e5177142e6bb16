package se.synenia.prenly.domain.account.service

import io.reactivex.rxjava3.core.Observable
import se.synenia.prenly.domain.model.net.DataResult

/** The signed-in user's data for web pages in the app (bound to PrenlyUserDataProvider by Koin). */
interface UserDataProvider {
    /** The user's data as a JWT the server signed. */
    fun getUserDataJwt(): Observable<DataResult<String>>
}
