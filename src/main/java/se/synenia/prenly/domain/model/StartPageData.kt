package se.synenia.prenly.domain.model

import kotlinx.serialization.Serializable
import se.synenia.prenly.domain.model.startpage.StartPagePart

/**
 * The configured start page: its parts in display order.
 */
@Serializable
data class StartPageData(
    val layout: List<StartPagePart> = emptyList()
)
