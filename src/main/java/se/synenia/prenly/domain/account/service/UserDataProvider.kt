package se.synenia.prenly.domain.account.service

/** Bound to PrenlyUserDataProvider by Koin; nothing in the tree calls a member of it. */
interface UserDataProvider
