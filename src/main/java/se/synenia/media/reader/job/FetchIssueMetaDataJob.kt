package se.synenia.media.reader.job

import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.media.reader.utils.TwoArgFunction
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueMetaData

/**
 * Fetches an issue's metadata and hands it to onLoaded (null when the request failed). With
 * updateIssueInfo, the issue's stored name, date and thumbnail take the fetched values.
 */
class FetchIssueMetaDataJob(
    private val issueIdentifier: IssueIdentifier,
    private val updateIssueInfo: Boolean,
    private val onLoaded: TwoArgFunction<IssueIdentifier, IssueMetaData?>
) : Runnable {
    override fun run() {
        // blockingFirst blocks this thread until the first result. It throws if the stream ends
        // empty or with an error.
        val result = RepositoryFactory.obtainRepo().requestIssueMetadata(issueIdentifier).blockingFirst()
        val metaData = if (result.indicatesSuccess()) result.data else null
        if (metaData != null && updateIssueInfo) {
            // Only an issue already in the cache is updated. An unknown issue is left alone, but
            // onLoaded still runs.
            IssueInfoCache.get(issueIdentifier)?.let {
                it.name = metaData.name
                it.publicationDate = metaData.publicationDate
                it.thumbnail = metaData.thumbnail
                IssueInfoCache.update(it)
            }
        }
        // Called in every case, with null after a failure.
        onLoaded.call(issueIdentifier, metaData)
    }
}
