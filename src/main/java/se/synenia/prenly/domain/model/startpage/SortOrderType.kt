/*
 * Episode order of a start-page podcast component: by publish date, newest or oldest first.
 */
package se.synenia.prenly.domain.model.startpage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SortOrderType {
    @SerialName("publish_date_desc") PUBLISH_DATE_DESC,
    @SerialName("publish_date_asc") PUBLISH_DATE_ASC
}
