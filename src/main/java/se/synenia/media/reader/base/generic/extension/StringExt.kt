package se.synenia.media.reader.base.generic.extension

/** Null for a null or empty string, so a default can follow with ?:. */
fun String?.nullIfEmpty(): String? = if (isNullOrEmpty()) null else this
