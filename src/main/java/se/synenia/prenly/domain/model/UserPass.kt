package se.synenia.prenly.domain.model

/** Login with username and password. */
class UserPass(enabled: Boolean, showLogin: Boolean) : Auth(enabled, showLogin)
