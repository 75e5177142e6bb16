/*
 * Summary of one issue: identifier, plus optional name, date and thumbnail.
 */
package se.synenia.prenly.domain.model

import org.joda.time.LocalDate

data class IssueMetaData(
    val identifier: IssueIdentifier,
    val name: String?,
    val publicationDate: LocalDate?,
    val thumbnail: Media?
)
