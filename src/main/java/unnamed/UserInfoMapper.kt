package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenly.domain.model.Favorites
import se.synenia.prenly.domain.model.Me
import se.synenia.prenly.domain.model.User
import se.synenia.prenlyapi.api.model.MeTO

/** Maps the `me` answer, keeps it in the session and tells the user-info observers. */
class UserInfoMapper(private val repository: PrenlyRepository) : Function<MeTO, Me> {
    override fun apply(response: MeTO): Me {
        val me = Me(response.loggedIn, User(), response.globalEventData, Favorites(response.favoriteTitleIds))
        // Saved before observers are told, so they read the new session.
        repository.authSession.saveUserInfo(me)
        repository.notifyUserInfoChanged(me.user, me.isLoggedIn)
        return me
    }
}
