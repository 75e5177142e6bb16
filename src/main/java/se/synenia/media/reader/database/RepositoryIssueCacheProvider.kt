package se.synenia.media.reader.database

/** The issue cache handed to the repository; the repository calls none of it yet. */
interface RepositoryIssueCacheProvider
