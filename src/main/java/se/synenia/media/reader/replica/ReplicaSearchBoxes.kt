/*
 * Carries the search hit boxes for one replica page, together with the title, issue, spread and
 * page they belong to, in Parcelable form so the bundle can travel in an Intent or Bundle.
 * writeToParcel and CREATOR must keep the same field order: title ID, issue ID, spread ID, page
 * number, then a box count followed by each box.
 */
package se.synenia.media.reader.replica

import android.os.Parcel
import android.os.Parcelable

import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.archive.ReplicaPageBox

data class ReplicaSearchBoxes(
    val titleId: Int = 0,
    val issueId: String? = null,
    val spreadId: Int = 0,
    val pageNumber: Int = 0,
    val searchBoxes: List<ReplicaPageBox> = listOf()
) : Parcelable {
    /**
     * A new IssueIdentifier is built from titleId and issueId on every access.
     */
    val issueIdentifier: IssueIdentifier
        get() {
            return IssueIdentifier(titleId, issueId)
        }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(titleId)
        dest.writeString(issueId)
        dest.writeInt(spreadId)
        dest.writeInt(pageNumber)
        // The count goes first so the reader knows how many boxes follow. An empty list writes 0
        // and nothing after it.
        dest.writeInt(searchBoxes.size)
        searchBoxes.forEach { dest.writeParcelable(it, flags) }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ReplicaSearchBoxes> = object : Parcelable.Creator<ReplicaSearchBoxes> {

            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(source: Parcel): ReplicaSearchBoxes {
                val id = source.readInt()
                val issueId = source.readString()
                val spreadId = source.readInt()
                val pageNum = source.readInt()
                val size = source.readInt()
                val searchBoxes = ArrayList<ReplicaPageBox?>(size)
                for (i in 0 until size) {
                    // This class's class loader is used to resolve each ReplicaPageBox.
                    searchBoxes.add(source.readParcelable(ReplicaSearchBoxes::class.java.classLoader))
                }
                // This unchecked cast turns the nullable-element list into List<ReplicaPageBox>
                // without checking its elements.
                return ReplicaSearchBoxes(id, issueId, spreadId, pageNum, searchBoxes as List<ReplicaPageBox>)
            }

            override fun newArray(size: Int): Array<ReplicaSearchBoxes?> {
                return arrayOfNulls(size)
            }
        }
    }
}
