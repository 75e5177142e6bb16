/*
 * Wraps the issue and media in IssueMediaThumbnail as Glide's model and returns the result through
 * BitmapListener instead of into a view.
 */
package se.synenia.media.reader.service

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.imageloader.IssueMediaThumbnail
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media

/** Loads an issue's media image as a bitmap, the way the app's image views load it. Call on the main thread. */
object ThumbnailFetchService {
    interface BitmapListener {
        /** mediaId is the media's id (its checksum). */
        fun onThumbnailFetched(key: IssueIdentifier, mediaId: String, bitmap: Bitmap)

        /**
         * key is nullable here, but fetchThumbnail always passes the issue it was asked for.
         */
        fun onThumbnailFetchFailed(key: IssueIdentifier?)
    }

    @JvmStatic
    fun fetchThumbnail(issueIdentifier: IssueIdentifier, mediaThumbnail: Media, listener: BitmapListener) {
        // The application context ties the request to no screen's lifecycle, so it runs until it
        // loads or fails even if the caller goes away.
        Glide.with(SyneniaReaderApplication.getContext()).asBitmap()
            .load(IssueMediaThumbnail(issueIdentifier, mediaThumbnail))
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) =
                    listener.onThumbnailFetched(issueIdentifier, mediaThumbnail.getId(), resource)

                override fun onLoadFailed(errorDrawable: Drawable?) = listener.onThumbnailFetchFailed(issueIdentifier)

                // A cleared load tells the listener nothing.
                override fun onLoadCleared(placeholder: Drawable?) = Unit
            })
    }
}
