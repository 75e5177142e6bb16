/*
 * Watches the marked rating activity from app start and launches the Play in-app review flow on
 * each resume when every gate agrees. The gates are the remote rating config, consent for
 * recurring rating requests, a 60-day gap since the last prompt, and reading history. Each resume
 * starts a gate check, and a later lifecycle result cancels it through switchMap. Showing the
 * prompt first stamps the current time into AppRatingStorage, so later gate checks fail for 60
 * days whatever the Play flow does.
 */
package se.synenia.media.reader.apprating

import android.app.Activity
import android.app.Application
import com.google.android.play.core.review.ReviewManagerFactory
import org.koin.core.annotation.Singleton
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder
import se.synenia.media.reader.database.IssuesDataSource
import se.synenia.prenly.domain.consentmanagement.Cmp
import se.synenia.prenly.domain.model.IssueInfo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import unnamed.AppLog
import unnamed.ConfigurationRepository
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.internal.disposables.DisposableHelper
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs

@Singleton(
    binds = [AppRatingManager::class],
    createdAtStart = true
)
internal class PrenlyAppRatingManager(
    application: Application,
    private val configurationRepository: ConfigurationRepository,
    private val appRatingStorage: AppRatingStorage,
) : AppRatingManager {

    /**
     * Because of createdAtStart, this subscription begins when the DI container starts. The
     * observer keeps the upstream Disposable in itself.
     */
    init {
        // Failures (a paused rating activity) are skipped
        application.observeAppRatingActivity()
            .switchMap { result ->
                if (result.isSuccess) {
                    // The inner stream emits again on each consent change. After one prompt the
                    // stored timestamp turns later verdicts false.
                    shouldShowAppRatingDialog().flatMap { showAppRating ->
                        val activity = result.getOrNull()
                        // The activity can be destroyed while the asynchronous check runs.
                        if (showAppRating && activity != null && activity.isDestroyed.not()) {
                            Observable.just(activity)
                        } else {
                            Observable.empty()
                        }
                    }.onErrorResumeNext { Observable.empty() }
                } else {
                    Observable.empty()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RatingActivityObserver())
    }

    /**
     * If the config disallows rating, this emits a single false. Otherwise it emits a fresh
     * verdict for each consent status emission.
     */
    override fun shouldShowAppRatingDialog(): Observable<Boolean> {
        return configurationRepository
            .ratingSystem
            .map { it.isAllowingRating }
            .toObservable()
            .flatMap { configAllowsRating ->
                if (configAllowsRating) {
                    ConsentManagementModuleHolder.subscribeForConsentModuleStatusChanges()
                        .observeOn(Schedulers.io())
                        .map {
                            // Because && short-circuits, the database query runs only after the
                            // consent and time gates pass.
                            ConsentManagementModuleHolder.hasConsentForFeature(Cmp.Feature.RECURRING_RATING_REQUEST) && enoughTimePassedSinceLastRating() && hasReadLatestIssues()
                        }
                } else Observable.just(false)
            }
    }

    /**
     * True when any group returned by getLatestIssues(7) has at least 4 read issues. An empty
     * result gives false.
     */
    fun hasReadLatestIssues(): Boolean {
        val issueGroup = IssuesDataSource.getLatestIssues(7)
        return issueGroup.values.any { issuesPerTitle ->
            hasReadLatestIssues(issuesPerTitle)
        }
    }

    /**
     * With nothing stored, the value is 0, so the difference is the whole epoch time and a first
     * run passes. Because of abs, a stored time in the future also counts by its distance.
     */
    fun enoughTimePassedSinceLastRating(): Boolean =
        abs(System.currentTimeMillis() - appRatingStorage.lastTimeRateAppShowed()) >= FREQUENCY_SHOW_RATING_DIALOG_MILLIS

    private fun hasReadLatestIssues(issues: List<IssueInfo>) =
        issuesReadInTitle(issues) >= ISSUES_IN_TITLE_TO_SHOW_RATING

    /**
     * For example, 5 issues with 4 read gives 4, which meets the threshold.
     */
    private fun issuesReadInTitle(issues: List<IssueInfo>) =
        issues.filter {
            it.isRead()
        }.size

    override fun showAppRatingDialog(activity: Activity) {
        // The timestamp is written before the request, so a failed request or a dismissed prompt
        // still blocks the next one for 60 days.
        userMaybeRatedApp()
        val reviewManager = ReviewManagerFactory.create(activity)
        val playStoreRequestInfo = reviewManager.requestReviewFlow()
        // This runs asynchronously. Only a successful request with a result launches the flow, and
        // a failure is only logged.
        playStoreRequestInfo.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                task.result?.let { reviewInfo ->
                    reviewManager.launchReviewFlow(activity, reviewInfo)?.addOnCompleteListener {
                        AppLog.i()
                    }
                }
            } else {
                task.exception
                AppLog.w()
            }
        }
    }

    private fun updateLastTimeShowRating() =
        appRatingStorage.setLastTimeRateAppShowed(System.currentTimeMillis())

    override fun userMaybeRatedApp() {
        updateLastTimeShowRating()
    }

    companion object {
        private const val ISSUES_IN_TITLE_TO_SHOW_RATING = 4
        // 60 days
        private const val FREQUENCY_SHOW_RATING_DIALOG_MILLIS = 5_184_000_000L
    }

    /**
     * This observer is its own Disposable and holds the upstream subscription in its
     * AtomicReference through DisposableHelper.
     */
    inner class RatingActivityObserver : AtomicReference<Disposable?>(), Disposable, Observer<Activity> {
        override fun onSubscribe(d: Disposable) {
            DisposableHelper.set(this, d)
        }

        override fun onNext(activity: Activity) {
            showAppRatingDialog(activity)
        }

        /**
         * Errors from the outer stream end it. Since init subscribes once, no further prompts come
         * from it.
         */
        override fun onError(e: Throwable) {
            AppLog.e()
        }

        override fun onComplete() {
            AppLog.d()
        }

        override fun dispose() {
            DisposableHelper.dispose(this)
        }

        override fun isDisposed(): Boolean = DisposableHelper.isDisposed(get())
    }
}
