/*
 * Carries a podcast slug, optional display fields and a premium flag between activities as a
 * Parcelable, written and read by hand in a fixed field order.
 */
package se.synenia.media.reader.screens.podcastdetails

import android.os.Parcel
import android.os.Parcelable

data class PodcastDetailsArgs(
    val slug: String,
    val title: String = "",
    val publication: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val showPremiumLabel: Boolean = false,
) : Parcelable {
    /**
     * Computed once at construction; true only when all four display strings are non-empty, so a
     * slug-only instance gives false.
     */
    val hasLoaded = title.isNotEmpty()
        && publication.isNotEmpty()
        && description.isNotEmpty()
        && imageUrl.isNotEmpty()

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match createFromParcel exactly; the boolean is stored as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(slug)
        dest.writeString(title)
        dest.writeString(publication)
        dest.writeString(description)
        dest.writeString(imageUrl)
        dest.writeInt(if (showPremiumLabel) 1 else 0)
    }

    class Creator : Parcelable.Creator<PodcastDetailsArgs> {
        /**
         * The non-null assertions hold because writeToParcel only writes non-null fields; any
         * non-zero int reads back as true.
         */
        override fun createFromParcel(parcel: Parcel): PodcastDetailsArgs {
            return PodcastDetailsArgs(
                slug = parcel.readString()!!,
                title = parcel.readString()!!,
                publication = parcel.readString()!!,
                description = parcel.readString()!!,
                imageUrl = parcel.readString()!!,
                showPremiumLabel = parcel.readInt() != 0,
            )
        }

        override fun newArray(size: Int): Array<PodcastDetailsArgs?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PodcastDetailsArgs> = Creator()
    }
}
