package unnamed

/** True for the id of an actual item; the player reports an empty id when it has none. */
fun String.isValidMediaId(): Boolean = isNotEmpty()
