package se.synenia.media.reader.utils

/** The title storage handed to the repository; the repository calls none of it yet. */
interface RepositoryTitleStorageUtilsProvider
