package se.synenia.media.reader.model.articlereader

/** Where media shows: in the text, or behind a tap on their own screen. */
enum class Presentation { INLINE, FULLSCREEN }
