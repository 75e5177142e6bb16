/*
 * Maps a latest-issues response to a mutable list of domain issues, one per entry, in response
 * order.
 */
package unnamed

import io.reactivex.rxjava3.functions.Function
import se.synenia.prenlyapi.api.model.IssueListTO
import se.synenia.prenly.domain.model.IssueInfo

/** The latest issues of a title. */
class LatestIssuesMapper : Function<IssueListTO, MutableList<IssueInfo>> {
    override fun apply(response: IssueListTO): MutableList<IssueInfo> = response.issues.mapTo(mutableListOf()) { it.toIssueInfo() }

    companion object {
        /**
         * Stateless, so one shared instance serves every call.
         */
        @JvmField
        val INSTANCE = LatestIssuesMapper()
    }
}
