package se.synenia.prenly.domain.model

/** Login through a custom (flavour-provided) authority. */
class Spid(enabled: Boolean, showLogin: Boolean) : Auth(enabled, showLogin)
