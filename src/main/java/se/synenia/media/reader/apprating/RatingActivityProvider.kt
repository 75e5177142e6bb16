/*
 * Adapts application activity lifecycle callbacks into an Observable for one subscriber.
 * Subscribing stores the emitter and registers this object for callbacks, and disposal unregisters
 * it through cancel. Only activities implementing AppRatingActivity produce items: a resume emits
 * success with the activity, and a pause emits a failure.
 */
package se.synenia.media.reader.apprating

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.os.Bundle
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.functions.Cancellable

internal class RatingActivityProvider(
    private val application: Application
) : ObservableOnSubscribe<Result<Activity>>, Cancellable, Application.ActivityLifecycleCallbacks {

    private var emitter: ObservableEmitter<Result<Activity>>? = null

    override fun subscribe(emitter: ObservableEmitter<Result<Activity>>) {
        // Registering the cancellable ties disposal to cancel, which unregisters callbacks and
        // drops the emitter.
        emitter.setCancellable(this)
        this.emitter = emitter
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun cancel() {
        emitter = null
        application.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // empty
    }

    override fun onActivityPaused(activity: Activity) {
        // The pause is sent as a failed Result value, not onError, so the stream stays alive for
        // the next resume.
        if (activity is AppRatingActivity) {
            emitter?.onNext(
                Result.failure(ActivityNotFoundException("AppRating Activity paused"))
            )
        }
    }

    override fun onActivityStarted(activity: Activity) {
        // empty
    }

    override fun onActivityDestroyed(activity: Activity) {
        // empty
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // empty
    }

    override fun onActivityStopped(activity: Activity) {
        // empty
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is AppRatingActivity) {
            // After cancel, the emitter is null and this call does nothing.
            emitter?.onNext(Result.success(activity))
        }
    }
}
