package se.synenia.media.reader.screens.adapter.items

/** Header is a list's main heading (the archive's hit count); SubHeader a smaller one. */
enum class HeaderRole { Header, SubHeader }
