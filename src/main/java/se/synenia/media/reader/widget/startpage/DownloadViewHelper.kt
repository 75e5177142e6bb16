/*
 * Switches a set of download controls for one issue among three states, or hides them all: a
 * delete button when the issue is stored offline, a spinner while it downloads, and a download
 * button otherwise. updateViews stores the issue identifier and refreshes the controls from the
 * issue info cache. The click listeners set up at construction act on the identifier last passed
 * to updateViews. A download click starts a download through the issue manager, whose callbacks
 * refresh the controls on the main thread; a delete click posts an event asking for the issue's
 * removal.
 */
package se.synenia.media.reader.widget.startpage

import android.view.View
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.event.StartPageAskRemoveIssueEvent
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.thread.Dispatch
import se.synenia.media.reader.thread.EventBus
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueInfo

class DownloadViewHelper(private val downloadIssueButton: View,
                         private val deleteIssueButton: View,
                         private val downloadIssueSpinner: View,
                         private val cornerDownloadComponents: View,
                         private val showDownloadButton: Boolean,
) {
    /**
     * Shared issue manager instance, used both to start downloads and to ask whether an issue is
     * downloading.
     */
    private val issueManager: IssueManager = PrenlyIssueManager.getInstance()
    /**
     * Set only by updateViews and read by both click handlers, so clicks act on whatever issue was
     * shown last.
     */
    private var issueIdentifier: IssueIdentifier? = null

    /**
     * The three controls are made focusable so that focus can be handed between them when one
     * replaces another in updateDownloadButton.
     */
    init {
        downloadIssueButton.isFocusable = true
        deleteIssueButton.isFocusable = true
        downloadIssueSpinner.isFocusable = true
        this.setupDownloadComponents()
    }

    /**
     * Hides everything when the download button is disabled or the issue is unknown; with an issue
     * and the button enabled, offline state and download state come from the issue and the
     * manager.
     */
    internal fun updateDownloadButton(issue: IssueInfo?) {
        val isAvailableOffline = issue?.isAvailableOffline() ?: false
        val isDownloading = issue != null && this.issueManager.isDownloadingIssue(issue)
        this.updateDownloadButton(!showDownloadButton || issue == null, isAvailableOffline, isDownloading)
    }

    /**
     * When shown, exactly one of the three controls is visible and offline availability takes
     * priority over downloading. In each branch the new control is made visible before it requests
     * focus, and the old ones are hidden after. This way focus moves to a view that can take it
     * instead of being lost.
     */
    internal fun updateDownloadButton(hide: Boolean, isAvailableOffline: Boolean, isDownloading: Boolean) {
        if (hide) {
            downloadIssueSpinner.visibility = View.GONE
            downloadIssueButton.visibility = View.GONE
            deleteIssueButton.visibility = View.GONE
            cornerDownloadComponents.visibility = View.GONE
            return
        }

        cornerDownloadComponents.visibility = View.VISIBLE
        if (isAvailableOffline) {
            deleteIssueButton.visibility = View.VISIBLE
            if (downloadIssueSpinner.hasFocus() || downloadIssueButton.hasFocus()) {
                deleteIssueButton.requestFocus()
            }
            downloadIssueSpinner.visibility = View.GONE
            downloadIssueButton.visibility = View.GONE
        } else if (isDownloading) {
            downloadIssueSpinner.visibility = View.VISIBLE
            if (downloadIssueButton.hasFocus() || deleteIssueButton.hasFocus()) {
                downloadIssueSpinner.requestFocus()
            }
            downloadIssueButton.visibility = View.GONE
            deleteIssueButton.visibility = View.GONE
        } else {
            downloadIssueButton.visibility = View.VISIBLE
            if (downloadIssueSpinner.hasFocus() || deleteIssueButton.hasFocus()) {
                downloadIssueButton.requestFocus()
            }
            downloadIssueSpinner.visibility = View.GONE
            deleteIssueButton.visibility = View.GONE
        }
    }

    /**
     * Does nothing if the cache has no info for the identifier.
     */
    private fun downloadIssue(issueIdentifier: IssueIdentifier?) {
        val issueInfo = IssueInfoCache.get(issueIdentifier) ?: return
        this.issueManager.downloadIssue(issueIdentifier!!, object : IssueManager.DownloadIssueCallback {
            override fun onDownloaded(issueInfos: Array<IssueIdentifier>) {
                // The cache is read again here so the refresh reflects the issue's state after the
                // download rather than the info captured before it started.
                val issue: IssueInfo = IssueInfoCache.get(issueIdentifier) ?: return
                // View changes from the callbacks are posted to the main thread.
                Dispatch.async.main { this.updateAfterDownloaded(issue) }
            }

            override fun onDownloadStarted() {
                val issue: IssueInfo? = IssueInfoCache.get(issueIdentifier)
                if (issue != null) {
                    Dispatch.async.main { this.updateAfterDownloadStarted(issue) }
                }
            }

            // Progress and access denial leave the controls unchanged.
            override fun onDownloadProgress(percentage: Int) {
            }

            override fun onFail(throwable: Throwable) {
                Dispatch.async.main { this.updateAfterFail() }
            }

            override fun onAccessDenied() {
            }

            private fun updateAfterDownloaded(issue: IssueInfo) {
                this@DownloadViewHelper.updateDownloadButton(issue)
            }

            private fun updateAfterDownloadStarted(issue: IssueInfo) {
                this@DownloadViewHelper.updateDownloadButton(issue)
            }

            private fun updateAfterFail() {
                // Shows the download button again (or keeps all hidden if it is disabled) by
                // passing neither offline nor downloading.
                this@DownloadViewHelper.updateDownloadButton(!showDownloadButton, false, false)
            }
        })
        // Refreshes right after requesting the download, so the spinner shows at once if the
        // manager already reports the issue as downloading.
        this.updateDownloadButton(issueInfo)
    }

    private fun setupDownloadComponents() {
        this.deleteIssueButton.setOnClickListener(this::onDeleteClicked)
        this.downloadIssueButton.setOnClickListener(this::onDownloadClicked)
    }

    /**
     * Deletion is not done here; the event carries the issue for a listener to handle, and nothing
     * is posted if the issue is not cached.
     */
    private fun onDeleteClicked(view: View) {
        val issue: IssueInfo? = IssueInfoCache.get(this.issueIdentifier)
        if (issue != null) {
            EventBus.getDefault().post(StartPageAskRemoveIssueEvent(issue))
        }
    }

    private fun onDownloadClicked(view: View) {
        this.downloadIssue(this.issueIdentifier)
    }

    fun updateViews(issueIdentifier: IssueIdentifier?) {
        this.issueIdentifier = issueIdentifier
        this.updateDownloadButton(IssueInfoCache.get(issueIdentifier))
    }
}
