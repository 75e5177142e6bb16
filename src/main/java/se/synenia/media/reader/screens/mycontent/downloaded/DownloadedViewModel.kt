/*
 * Builds the list state for the downloaded-issues screen and passes user actions to the issue
 * manager. Three issue-manager streams are combined, and each emission sorts the downloaded issues
 * by download date and turns them into adapter items. The result is wrapped in a state, and
 * repeated equal states are dropped. itemsStream then adds a count header in front and delivers
 * the results on the main thread. Open requests go through ApiRequestHandler, while delete and
 * download clicks call the issue manager directly.
 */
package se.synenia.media.reader.screens.mycontent.downloaded

import android.app.Application

import se.synenia.media.reader.base.R
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler
import se.synenia.media.reader.screens.adapter.ArchiveAdapterItemConverter
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem
import se.synenia.media.reader.screens.adapter.items.HeaderRole
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem
import se.synenia.media.reader.screens.adapter.items.RemovableItem
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.screens.mycontent.MyContentIssueInfoSorter as DownloadedIssueInfoSorter
import se.synenia.media.reader.screens.mycontent.MyContentState as DownloadedState
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.utils.AutoDisposeViewModel
import se.synenia.prenly.domain.model.IssueIdentifier

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

class DownloadedViewModel(application: Application) : AutoDisposeViewModel(application) {
    private val issueManager: IssueManager = PrenlyIssueManager.getInstance()
    private val itemConverter = ArchiveAdapterItemConverter()

    /**
     * combineLatest emits nothing until all three sources have emitted at least once; after that,
     * an emission from any one source rebuilds the whole list. Issues for which the converter
     * returns null are dropped, so showDownloads reflects only the items that were converted.
     */
    private val downloadedIssueStream: Observable<DownloadedState> =
        (
            Observable.combineLatest(
                issueManager.downloadedIssuesStream(),
                issueManager.issuesOpeningFlow(),
                issueManager.issueDownloadStatusFlow
            ) { issueInfo, issuesOpening, downloadRegistry ->
                DownloadedIssueInfoSorter.sortIssuesOnDownloadDate(
                    issueInfo
                ).mapNotNull { itemConverter.issueInfoToAdapterItem(
                    it,
                    issuesOpening,
                    downloadRegistry
                ) }.let { items ->
                    DownloadedState(
                        showDownloads = items.isNotEmpty(),
                        items = items
                    )
                }
            }
        ).distinctUntilChanged()

    /**
     * showDownloads is taken over from the state before the header is added. With no downloads,
     * showDownloads stays false, yet items still holds the single header with a count of 0.
     */
    var itemsStream: Observable<DownloadedState> = (downloadedIssueStream.map { state ->
        val context = SyneniaReaderApplication.context

        val allItems = state.items.toMutableList()
        // The count is read before the header is inserted, so the header does not count itself.
        val numHits = allItems.size
        // numHits is passed twice: once to choose the plural form and once as the format argument.
        // For example, 3 items gives quantity 3 and argument 3.
        allItems.add(0, HeaderArchiveItem(context.resources.getQuantityString(R.plurals.x_downloaded_publications_plural, numHits, numHits), HITS_ITEM_ID, role = HeaderRole.SubHeader))

        state.copy(
            showDownloads = state.showDownloads,
            items = allItems
        )
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())


    fun deleteItemClicked(item: RemovableItem) {
        issueManager.deleteDownloadedIssue(item.issueIdentifier)
    }

    fun downloadItemClicked(item: PublicationPreviewBrowsableItem) {
        issueManager.downloadIssue(item.issueIdentifier)
    }

    /**
     * A null action, or any action type other than these two, does nothing.
     */
    fun handleAction(action: PublicationPreviewAdapter.PublicationPreviewActions?) {
        when (action) {
            is PublicationPreviewAdapter.PublicationPreviewActions.OpenIssue  -> openIssueClicked(action.component1().issueIdentifier)
            is PublicationPreviewAdapter.PublicationPreviewActions.DownloadClickAction  -> downloadItemClicked(action.item)
            else -> {}
        }
    }

    fun openIssueClicked(issueIdentifier: IssueIdentifier?) {
        // Opening is handed to ApiRequestHandler as a lambda rather than being called on the spot.
        ApiRequestHandler.postRequest { openIssue(issueIdentifier) }
    }

    companion object {
        private const val HITS_ITEM_ID = 31431L

        private fun openIssue(issueIdentifier: IssueIdentifier?) {
            // A null identifier makes the method return early without opening anything.
            IssueDownloadService.forIssue(issueIdentifier ?: return).open()
        }
    }

}
