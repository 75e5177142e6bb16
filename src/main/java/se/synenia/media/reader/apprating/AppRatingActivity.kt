package se.synenia.media.reader.apprating

import android.app.Activity
import android.app.Application
import io.reactivex.rxjava3.core.Observable

// Emits the rating activity on resume and a failure when it is paused
internal fun Application.observeAppRatingActivity(): Observable<Result<Activity>> =
    Observable.create(RatingActivityProvider(this))

/** Marks the activity on whose resume the app may ask the user to rate it. */
interface AppRatingActivity
