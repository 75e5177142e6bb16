package se.synenia.media.reader.job

import se.synenia.media.reader.event.error.CriticalErrorEvent
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.prenly.domain.model.Title

/**
 * Fetches the title list, which the title manager keeps (in TitleCache and on the device), and
 * hands it on; when keeping it fails, a CriticalErrorEvent tells the screens.
 */
class FetchTitlesJob(private val onFetched: (List<Title>) -> Unit) : Runnable {
    enum class ErrorReason { WRITING_TO_FILE_FAILED, FILE_NOT_FOUND }

    override fun run() {
        val result = try {
            TitleManagerImpl.getInstance().loadTitles().blockingFirst()
        } catch (e: RuntimeException) {
            EventBus.getDefault().post(CriticalErrorEvent(FetchTitlesJob::class.java, ErrorReason.WRITING_TO_FILE_FAILED))
            return
        }
        // A failed result is dropped without an error event, and onFetched is not called.
        if (result.indicatesSuccess()) onFetched(result.data)
    }
}
