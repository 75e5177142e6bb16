package se.synenia.media.reader.usermanager

import org.joda.time.LocalDate
import se.synenia.media.reader.event.UserTokenUpdatedEvent
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.utils.Preferences
import se.synenia.prenly.domain.model.Me
import unnamed.SessionManager

/** The repository's session: the user token and the user's details in the app's preferences. */
object UserSession : SessionManager {
    override fun logoutLocally() = UserManager.logoutLocally(true)

    /** A login's new token; the screens that listen (the start page, the web tabs) say so and refresh. */
    override fun saveUserToken(token: String) {
        Preferences.setPrenlyToken(token)
        // Posted on the default bus on the caller's thread; onEventMainThread handlers run later
        // on the main thread.
        EventBus.getDefault().post(UserTokenUpdatedEvent(token))
    }

    /** Also dates the check, so the user info is fetched again after a day or a new app version. */
    override fun saveUserInfo(me: Me) {
        Preferences.setUser(me.user)
        Preferences.setGlobalEventData(me.globalEventData)
        Preferences.setUserCheckDate(LocalDate.now())
        Preferences.updatedCachedUserInfoVersionCode()
        // Favourites are replaced only for a logged-in user; otherwise the local ones stay.
        if (me.isLoggedIn) TitleManagerImpl.getInstance().setLocalFavorites(me.favorites.titleIds)
    }
}
