package se.synenia.prenly.domain.model

/**
 * The configured login module. Sealed: AuthorityFactory switches over its subclasses without an
 * else branch. Login is offered only when both enabled and showLogin are set.
 */
sealed class Auth(val enabled: Boolean, val showLogin: Boolean)
