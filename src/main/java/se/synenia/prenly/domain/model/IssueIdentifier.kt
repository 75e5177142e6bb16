package se.synenia.prenly.domain.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Names one issue of one title; a value type used as map key and passed in Intent extras.
 */
@Parcelize
data class IssueIdentifier(val titleId: Int, val issueId: String?) : Parcelable
