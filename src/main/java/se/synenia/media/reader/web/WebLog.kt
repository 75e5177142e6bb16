/*
 * Forward a lambda's message to Timber at debug, warning or info level.
 */
package se.synenia.media.reader.web

import timber.log.Timber

internal inline fun logD(message: () -> String) = Timber.d(message())

internal inline fun logW(message: () -> String) = Timber.w(message())

internal inline fun logI(message: () -> String) = Timber.i(message())
