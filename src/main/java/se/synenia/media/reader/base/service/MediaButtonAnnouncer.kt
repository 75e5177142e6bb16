package se.synenia.media.reader.base.service

import unnamed.EventSubject
import unnamed.ObservableStream
import unnamed.SubjectStream

/**
 * Process-wide relay: each announceEvent call pushes one Unit to everyone observing eventsStream.
 */
object MediaButtonAnnouncer {

    private val eventsSubject = EventSubject<Unit>()

    val eventsStream: ObservableStream<Unit> = SubjectStream(eventsSubject)

    fun announceEvent() {
        eventsSubject.onNext(Unit)
    }

}
