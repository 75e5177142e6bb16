package se.synenia.prenly.domain.model.archive

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A box on a replica page; position and size are fractions of the page's width and height.
 */
@Parcelize
data class ReplicaPageBox(
    val type: ReplicaPageBoxType,
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
    val isVisible: Boolean = true
) : Parcelable
