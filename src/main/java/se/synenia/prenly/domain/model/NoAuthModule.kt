/*
 * Auth subtype whose enabled flag defaults to false when the caller omits it.
 */
package se.synenia.prenly.domain.model

class NoAuthModule(enabled: Boolean = false, showLogin: Boolean) :
    Auth(enabled, showLogin)
