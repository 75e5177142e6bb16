package se.synenia.media.reader.screens.mycontent

import autodispose2.AutoDispose
import autodispose2.ScopeProvider
import io.reactivex.rxjava3.core.Observable

/** Delivers each value to onNext until the scope ends. */
fun <T : Any> Observable<T>.subscribeUntilEnd(scope: ScopeProvider, onNext: (T) -> Unit) {
    // The subscription is disposed when the scope ends.
    to(AutoDispose.autoDisposable(scope)).subscribe { onNext(it) }
}
