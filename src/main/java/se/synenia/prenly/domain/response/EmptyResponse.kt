package se.synenia.prenly.domain.response

/** Body of a successful request that returns nothing. */
object EmptyResponse
