package se.synenia.media.reader.screens.replicaoverview.effect

import se.synenia.prenly.domain.model.IssueIdentifier

/** Opens the page numbered pageId of the spread with id spreadId in the replica screen. */
data class OpenPageEffect(@JvmField val issueIdentifier: IssueIdentifier, @JvmField val spreadId: Int, @JvmField val pageId: Int)
