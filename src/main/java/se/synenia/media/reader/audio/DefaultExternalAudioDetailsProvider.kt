/*
 * Loads an image URL into a Bitmap through Glide for a suspending caller. fetchThumbnail suspends
 * in a cancellable coroutine and gives its continuation to a SuspendedTarget. Glide's callbacks on
 * that target then resume the caller with a bitmap copy or with an exception. Cancelling the
 * coroutine clears the Glide request.
 */
package se.synenia.media.reader.audio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.koin.core.annotation.Single

import unnamed.ExternalAudioDetailsProvider
import unnamed.Logger

@Single(binds = [ExternalAudioDetailsProvider::class])
internal class DefaultExternalAudioDetailsProvider(private val context: Context) : ExternalAudioDetailsProvider {
    override suspend fun fetchThumbnail(url: String): Bitmap? = suspendCancellableCoroutine { cont ->
        val requestManager = Glide.with(context)
        requestManager
            .asBitmap()
            .load(Uri.parse(url))
            .into(SuspendedTarget(requestManager, cont))
    }

    class SuspendedTarget(
        private val requestManager: RequestManager,
        private val continuation: CancellableContinuation<Bitmap?>,
    ) : CustomTarget<Bitmap>() {
        init {
            // Registered at construction, so a caller cancelled at any point makes Glide drop this
            // target's request.
            continuation.invokeOnCancellation {
                requestManager.clear(this)
            }
        }

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            // Resumes with a new mutable bitmap copied in the same config, not with the instance
            // Glide delivered.
            continuation.resume(resource.copy(resource.config, true))
        }

        /**
         * Left empty, so clearing a load never resumes the continuation.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            // A failed load ends the suspended call with an exception, not with a null bitmap.
            Logger.error()
            continuation.resumeWithException(Exception("Failed to load external audio art"))
        }
    }
}
