package se.synenia.prenly.domain.di.module

/** The domain's module: its services that need no app state (the deep link parser). */
class DomainKoinModule
