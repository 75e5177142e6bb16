package se.synenia.media.reader.screens.adapter.items

import se.synenia.prenly.domain.model.IssueIdentifier

/** A downloaded issue the user asked to delete. */
data class RemovableItem(val issueIdentifier: IssueIdentifier)
