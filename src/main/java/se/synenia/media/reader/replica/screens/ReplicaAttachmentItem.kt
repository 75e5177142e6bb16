/*
 * Holds one replica entry: an issue identifier, a position, an attachment index and up to two
 * lists of insert issues.
 */
package se.synenia.media.reader.replica.screens

import se.synenia.prenly.domain.model.InsertIssue
import se.synenia.prenly.domain.model.IssueIdentifier

data class ReplicaAttachmentItem(
    override val issueId: IssueIdentifier,
    override val index: Int,
    val attachmentIndex: Int,
    val attachments1: List<InsertIssue>,
    val attachments2: List<InsertIssue> = emptyList(),
) : ReplicaItem
