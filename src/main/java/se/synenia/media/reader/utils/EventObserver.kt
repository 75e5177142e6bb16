package se.synenia.media.reader.utils

import androidx.lifecycle.Observer

/** Observes one-time UI events: each event's content reaches onEvent once. */
class EventObserver<T>(private val onEvent: (T) -> Unit) : Observer<UiOneTimeEvent<T>> {
    /**
     * Content already taken, by this or any other observer, is skipped.
     */
    override fun onChanged(value: UiOneTimeEvent<T>) {
        value.getContentIfNotHandled()?.let(onEvent)
    }
}
