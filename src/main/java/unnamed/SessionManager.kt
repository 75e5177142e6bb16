package unnamed

import se.synenia.prenly.domain.model.Me

/** The signed-in user's session as the repository changes it. */
interface SessionManager {
    /** Forgets the user token and the user on this device, without asking the server. */
    fun logoutLocally()

    /** Keeps the user token the server issued at login. */
    fun saveUserToken(token: String)

    /** Keeps what the server says about the signed-in user. */
    fun saveUserInfo(me: Me)
}
