package se.synenia.media.reader.utils

import unnamed.CustomContentStore

/** The repository's cache: the custom strings fetched last (null until fetched). */
interface RepositoryCacheProvider : CustomContentStore
