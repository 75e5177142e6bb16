/*
 * A single shared hub: announceEvent pushes Unit to each current eventsStream subscriber, and
 * events sent before subscribing are not replayed.
 */
package se.synenia.media.reader.base.service

import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.operators.observable.ObservableHide

object MediaButtonAnnouncer {

    private val eventsSubject = PublishSubject.create<Unit>()

    val eventsStream: Observable<Unit> = ObservableHide(eventsSubject)

    fun announceEvent() {
        eventsSubject.onNext(Unit)
    }

}
