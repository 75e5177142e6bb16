package se.synenia.media.reader.screens.replicaoverview.adapter.items

import se.synenia.prenly.domain.model.IssueIdentifier

/** A part of an issue, which the overview can jump between. */
data class Bookmark(val name: String, val issueIdentifier: IssueIdentifier)
