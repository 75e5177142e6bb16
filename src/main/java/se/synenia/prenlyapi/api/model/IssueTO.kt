/*
 * Jackson-mapped issue that converts to the domain IssueInfo, taking its inserted issues along.
 */
package se.synenia.prenlyapi.api.model

import com.fasterxml.jackson.annotation.JsonProperty
import org.joda.time.LocalDate
import se.synenia.prenly.domain.model.IssueInfo

/** One issue in a list; publicationDate is an ISO date. */
data class IssueTO(
    @JsonProperty("id") val id: String = "",
    @JsonProperty("title_id") val titleId: Int = 0,
    @JsonProperty("name") val name: String? = null,
    @JsonProperty("publication_date") val publicationDate: String? = null,
    @JsonProperty("thumbnail") val thumbnail: MediaTO? = null,
    @JsonProperty("insert_issues") val insertIssues: List<IssueTO> = emptyList(),
) {
    /**
     * LocalDate.parse needs an ISO date such as "2024-03-01" and throws on other text; a null date
     * stays null. Inserts convert by the same call, so nesting of any depth maps through.
     */
    fun toIssueInfo(): IssueInfo = IssueInfo(
        titleId, id, name, publicationDate?.let { LocalDate.parse(it) }, thumbnail?.toMedia(),
        insertIssues.map { it.toIssueInfo() }
    )
}
