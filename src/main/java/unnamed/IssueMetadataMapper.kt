/*
 * Reduces an issue response to its metadata. The issue is first converted to IssueInfo, then its
 * identifier, name, publication date and thumbnail are kept.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenlyapi.api.model.IssueMetaDataResponseTO
import se.synenia.prenly.domain.model.IssueMetaData

/** An issue's metadata. */
class IssueMetadataMapper : Function<IssueMetaDataResponseTO, IssueMetaData> {
    override fun apply(response: IssueMetaDataResponseTO): IssueMetaData = response.issue.toIssueInfo().let { IssueMetaData(it.identifier, it.name, it.publicationDate, it.thumbnail) }

    companion object {
        @JvmField
        val INSTANCE = IssueMetadataMapper()
    }
}
