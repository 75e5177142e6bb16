/*
 * Declares how to show the rating prompt, record a possible rating, and decide eligibility.
 */
package se.synenia.media.reader.apprating

import android.app.Activity
import io.reactivex.rxjava3.core.Observable

interface AppRatingManager {

    fun showAppRatingDialog(activity: Activity)

    fun userMaybeRatedApp()

    fun shouldShowAppRatingDialog(): Observable<Boolean>
}
