/*
 * Carries a push notification's details as a Parcelable so they can be written to and read from a
 * Parcel.
 */
package se.synenia.media.reader.pushmessages

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.WriteWith

/**
 * Only customTabBaseUri uses a custom parceler; the Parcelize plugin handles the other fields.
 */
@Parcelize
data class PushMessageMetadata(
    val uid: String,
    val sentAt: String,
    val title: String?,
    val body: String,
    val customTabBaseUri: @WriteWith<UriParcelerWorkaround>  Uri? = null,
) : Parcelable {

    // Parcels the Uri as its string form
    object UriParcelerWorkaround : Parceler<Uri?> {
        /**
         * A null written by write reads back as null, and any other string is parsed back into a
         * Uri.
         */
        override fun create(parcel: Parcel): Uri? = parcel.readString()?.let { Uri.parse(it) }

        override fun Uri?.write(parcel: Parcel, flags: Int) {
            parcel.writeString(this?.toString())
        }
    }
}
