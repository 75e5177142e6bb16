/*
 * Runs a per-activity worker thread, listens on two event buses, and reacts to events with
 * snackbars, a logout, a share chooser or opening an issue. onCreate starts a fresh ActivityThread
 * and registers on the "activity" bus, and onDestroy stops the thread and unregisters. The default
 * bus is joined only between onStart and onStop. The posting, prioritizing and removal methods
 * forward to the thread and do nothing once it is gone. The activity records itself as
 * SyneniaReaderApplication.currentActivity on create and resume, and clears that field on destroy
 * only if it still holds this instance.
 */
package se.synenia.media.reader.activity

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import java.text.DateFormat

import org.joda.time.LocalDate

import se.synenia.media.reader.base.R
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.event.ApiTokenNotValidEvent
import se.synenia.media.reader.event.IssueUpdatedEvent
import se.synenia.media.reader.event.SharingUrlEvent
import se.synenia.media.reader.event.error.CriticalErrorEvent
import se.synenia.media.reader.event.net.RequestFailedEvent
import se.synenia.media.reader.job.FetchTitlesJob
import se.synenia.media.reader.net.authorization.AuthorityFactory
import se.synenia.media.reader.replica.renderer.TileJob
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.thread.JobFilter
import se.synenia.media.reader.thread.WorkerThread
import se.synenia.media.reader.utils.SnackBarHelper

import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider

abstract class BaseFragmentActivity : AppCompatActivity {
    private var activityThread: ActivityThread? = null

    constructor() : super()
    constructor(contentLayoutId: Int) : super(contentLayoutId)

    fun onEventMainThread(apiTokenNotValidEvent: ApiTokenNotValidEvent?) {
        val authority = AuthorityFactory.getAuthority()
        authority.logout()
    }

    open fun onEventMainThread(pEvent: IssueUpdatedEvent) {
        val action = pEvent.mAction
        val min2 = LocalDate.now().minusDays(2)

        // Every action other than NEW_VERSION_EXISTS is ignored.
        when (action) {
            IssueUpdatedEvent.Action.NEW_VERSION_EXISTS -> {
                val issueInfo = IssueInfoCache.get(pEvent.mIssueIdentifier) ?: return
                val publicationDate = issueInfo.publicationDate!!
                // The cutoff day itself still counts. With today as the 10th, min2 is the 8th, so
                // an issue from the 8th gets the snackbar and one from the 7th does not.
                if (publicationDate.isBefore(min2)) return
                // Formats the date in the default locale's date style for the message template.
                val publicationDateAsStr = DateFormat.getDateInstance().format(publicationDate.toDate())
                val snackbarText = getString(R.string.toastmsg_issue_new_version)
                        .format(publicationDateAsStr)
                // The snackbar action opens the issue through IssueDownloadService, using the
                // event's identifier.
                SnackBarHelper.showSnackBarWithAction(snackbarText, getString(R.string.toastbtn_read)) {
                    IssueDownloadService.forIssue(pEvent.mIssueIdentifier).open()
                }
            }
            else -> {}
        }
    }

    fun onEventMainThread(event: SharingUrlEvent) {
        val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, event.getUrl())
        // Wrapping the intent in a chooser lets the user pick which app receives the plain-text
        // URL.
        startActivity(Intent.createChooser(intent, getString(R.string.sharing_hint)))
    }

    open fun onEventMainThread(pEvent: CriticalErrorEvent) {
        // Only errors sent by FetchTitlesJob are shown, and only for the two reasons below; any
        // other sender or reason produces no message.
        if (pEvent.mSender == FetchTitlesJob::class.java) {
            when {
                FetchTitlesJob.ErrorReason.WRITING_TO_FILE_FAILED == pEvent.mReason -> {
                    SnackBarHelper.showSnackBar(getString(R.string.toastmsg_failed_writing_to_file))
                }

                FetchTitlesJob.ErrorReason.FILE_NOT_FOUND == pEvent.mReason -> {
                    SnackBarHelper.showSnackBar(getString(R.string.toastmsg_file_not_found))
                }
            }
        }
    }

    open fun onEventMainThread(event: RequestFailedEvent) {
        SnackBarHelper.showSnackBar(getString(R.string.toastmsg_no_internet_connection))
    }

    /**
     * Created during construction, so it is tied to this activity's lifecycle for AutoDispose
     * subscriptions.
     */
    val lifecycleScopeProvider = AndroidLifecycleScopeProvider.from(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Replace any previous worker thread with a freshly started one
        val oldActivityThread: ActivityThread? = activityThread
        if (oldActivityThread != null) oldActivityThread.stopThread()
        activityThread = null
        val newActivityThread = ActivityThread(javaClass.simpleName + "Thread")
        newActivityThread.startThread()
        activityThread = newActivityThread

        SyneniaReaderApplication.currentActivity = this
        EventBus.get("activity").register(this)
    }

    override fun onDestroy() {
        activityThread?.stopThread()
        activityThread = null

        // Another activity may already have set itself as current by the time this one is
        // destroyed, so the field is cleared only when it still points here.
        if (SyneniaReaderApplication.currentActivity === this) {
            SyneniaReaderApplication.currentActivity = null
        }
        val activityBus = EventBus.get("activity")
        activityBus.unregister(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        SyneniaReaderApplication.currentActivity = this

        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // The isRegistered check keeps a repeated onStart from registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Returns false when there is no thread, that is before onCreate or after onDestroy, so
     * callers can tell the job was dropped.
     */
    fun postToActivityThread(job: Runnable?): Boolean {
        val localActivityThread = this.activityThread
        if (localActivityThread != null) {
            localActivityThread.post(job)
            return true
        }

        return false
    }

    fun prioritizeJobs(filter: JobFilter?) {
        val localActivityThread = this.activityThread
        localActivityThread?.prioritize(filter)
    }

    fun removeFromActivityThread(filter: JobFilter?, listener: WorkerThread.OnJobRemovedListener?) {
        val localActivityThread = this.activityThread
        localActivityThread?.removeJobs(filter, listener)
    }

    /**
     * Wraps a WorkerThread. post appends jobs at the tail, and prioritize and removeJobs pass a
     * JobFilter through to it.
     */
    class ActivityThread(name: String) {
        private val mThread: WorkerThread = object : WorkerThread(name) {}

        fun post(job: Runnable?) {
            mThread.addLast(job)
        }

        fun prioritize(filter: JobFilter?) {
            mThread.prioritize(filter)
        }

        fun removeJobs(filter: JobFilter?, listener: WorkerThread.OnJobRemovedListener?) {
            mThread.remove(filter, listener)
        }

        fun startThread() {
            mThread.startThread()
        }

        fun stopThread() {
            // Pending tile jobs are cancelled when the thread stops
            mThread.stopThread { pRunnable ->
                if (pRunnable is TileJob) pRunnable.cancel()
            }
        }
    }
}
