package se.synenia.media.reader.pushmessages

import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

/**
 * Shared error handlers for this package's Rx subscriptions.
 */
internal object RxErrorHandlers {
    /** Logs a stream's error instead of letting it reach RxJava's global handler. */
    val errorConsumer = Consumer<Throwable> { Timber.e(it) }
}
