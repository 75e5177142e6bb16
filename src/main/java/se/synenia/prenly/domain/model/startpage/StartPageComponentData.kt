package se.synenia.prenly.domain.model.startpage

/**
 * The issue lists one start-page part needs fetched: limit latest issues of each title, or the
 * named issueIds.
 */
data class StartPageComponentData(
    val titles: List<Int>,
    val limit: Int,
    val issueIds: List<String>?
)
