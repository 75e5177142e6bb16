package se.synenia.media.reader.apprating

import android.app.Activity
import android.app.Application
import unnamed.ObservableStream

// Emits the rating activity on resume and a failure when it is paused
internal fun Application.observeAppRatingActivity(): ObservableStream<Result<Activity>> =
    ObservableStream.create(RatingActivityProvider(this))
