/*
 * Holds one shared logger reference for this package's internal code.
 */
package se.synenia.media.reader.pushmessages

import unnamed.Logger

internal object LoggerHolder {
    val logger = Logger
}
