package se.synenia.prenly.domain.model

import kotlinx.serialization.Serializable

/** Domain twin of the app-config title page setting. */
@Serializable
data class TitlePage(
    val enabled: Boolean = false,
)
