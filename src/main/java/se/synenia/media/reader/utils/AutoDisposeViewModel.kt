/*
 * Gives a view model an AutoDispose scope. Streams bound to it are disposed when this subject
 * completes in onCleared, so subclasses need no dispose calls of their own.
 */
package se.synenia.media.reader.utils

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import autodispose2.ScopeProvider
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.subjects.CompletableSubject

/** A view model whose AutoDispose scope ends when it is cleared. */
abstract class AutoDisposeViewModel(application: Application) : AndroidViewModel(application), ScopeProvider {
    /**
     * Completes exactly once, in onCleared. Until then the scope stays open.
     */
    private val cleared = CompletableSubject.create()

    override fun requestScope(): CompletableSource = cleared

    override fun onCleared() {
        // Ends the scope before the superclass clears the view model.
        cleared.onComplete()
        super.onCleared()
    }
}
