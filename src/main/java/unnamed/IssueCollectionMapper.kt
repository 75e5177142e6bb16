/*
 * Maps one page of issues to a result that pairs the response's total count with that page's
 * converted issues.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenlyapi.api.model.IssueListTO
import se.synenia.prenly.domain.model.IssueCollectionResult

/** One page of an issue collection. */
class IssueCollectionMapper : Function<IssueListTO, IssueCollectionResult> {
    override fun apply(response: IssueListTO): IssueCollectionResult = IssueCollectionResult(response.totalCount, response.issues.map { it.toIssueInfo() })

    companion object {
        // Stateless, so one shared instance serves every call.
        @JvmField
        val INSTANCE = IssueCollectionMapper()
    }
}
