package se.synenia.media.reader.screens.titlepage

/** The token on the title page's favourite icon: whether the title is a favourite now. */
enum class Favorite { FAVORITE, NOT_FAVORITE }
