/*
 * Backs the replica overview screen, which shows a primary issue, its insert issues and an
 * optional context issue as one list of first pages, spreads and interstitial ads. Issue data goes
 * into issueDataManager. Its item stream is flattened by generateDisplayItems, combined with the
 * set of expanded issues, filtered and enriched with ads in createOverviewItems, and emitted on
 * the main thread through itemsStream. Clicks on pages or ads emit open effects directly for the
 * selected issue, or only after an IssueDownloadService download for other issues. The
 * isOpeningIssue flag blocks a second open while one is in progress. Bookmark navigation combines
 * the hovered bookmark, the bookmark list and the current filtered items.
 */
package se.synenia.media.reader.screens.replicaoverview

import android.app.Application
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.math.max
import kotlin.math.min
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import se.synenia.media.reader.activity.ReadingModeActivity
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.ads.AdsManager
import se.synenia.media.reader.base.R
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.replica.interstitials.findAdForPage
import se.synenia.media.reader.screens.replicaoverview.adapter.items.Bookmark
import se.synenia.media.reader.screens.replicaoverview.adapter.items.FirstPageItem
import se.synenia.media.reader.screens.replicaoverview.adapter.items.InterstitialAdItem
import se.synenia.media.reader.screens.replicaoverview.adapter.items.IssueData
import se.synenia.media.reader.screens.replicaoverview.adapter.items.IssueDataManager
import se.synenia.media.reader.screens.replicaoverview.adapter.items.ItemFactory
import se.synenia.media.reader.screens.replicaoverview.adapter.items.OverviewItem
import se.synenia.media.reader.screens.replicaoverview.adapter.items.SpreadItem
import se.synenia.media.reader.screens.replicaoverview.effect.ErrorMessageEffect
import se.synenia.media.reader.screens.replicaoverview.effect.OpenInterstitialAdEffect
import se.synenia.media.reader.screens.replicaoverview.effect.OpenPageEffect
import se.synenia.media.reader.screens.replicaoverview.state.BookmarkNavigatorState
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.utils.ArrayUtils
import se.synenia.media.reader.utils.AutoDisposeViewModel
import se.synenia.media.reader.utils.ConnectivityUtils
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.InsertIssue
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.net.DataResult
import autodispose2.AutoDispose
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The view model itself is passed as the AutoDispose scope for every subscription it makes, and
 * KoinComponent lets adsManager be resolved through inject().
 */
class ReplicaOverviewViewModel(application: Application) : AutoDisposeViewModel(application), KoinComponent {
    /**
     * Marks which entry in the overview is selected: a spread by index, or one interstitial
     * identified by both its ad id and the page number it was placed at.
     */
    sealed class SelectedPage {
        data class Spread(val index: Int) : SelectedPage()
        data class Interstitial(val interstitialId: String, val pageNumber: Int) : SelectedPage()
    }

    /**
     * Lazily resolved from Koin on first access, which happens inside createOverviewItems on a
     * computation thread.
     */
    private val adsManager: AdsManager by inject()
    private val issueManager: IssueManager = PrenlyIssueManager.getInstance()

    /**
     * Assigned in setPrimaryIssue. Compared against clicked items to choose between opening
     * directly and downloading first. updateIssueData and updateIssueContextData dereference it
     * with !!, so setPrimaryIssue must have run before any load result arrives.
     */
    private var selectedIssueIdentifier: IssueIdentifier? = null

    // The subject from which we get info about which bookmark we are currently hovering above
    private val hoveredBookmarkSubject: BehaviorSubject<Bookmark> = BehaviorSubject.create()

    // This subject triggers when we should go to a new bookmark, it contains the index which to go to
    private val goToBookmarkEventSubject: PublishSubject<Int> = PublishSubject.create()
    /**
     * Emits the position in the filtered item list of the bookmark chosen by navigateToBookmark,
     * delivered on the main thread.
     */
    @JvmField
    val goToBookmarkEventStream: Observable<Int> = goToBookmarkEventSubject.hide().observeOn(AndroidSchedulers.mainThread())

    internal val issueDataManager = IssueDataManager()

    /**
     * Starts at the first spread and is replaced in setPrimaryIssue. It is read each time items
     * are built or interstitials are expanded, so a change only shows up on the next emission of
     * the item streams.
     */
    private var selectedSpreadPos: SelectedPage = SelectedPage.Spread(0)

    // Should title be displayed when expanding other issues at the same time
    private var showTitle = true

    // The subject which contains the current list of expanded issues
    private val selectedIssueSubject: BehaviorSubject<List<IssueIdentifier>> =
        BehaviorSubject.createDefault(arrayListOf())

    /**
     * Receives error messages from load failures and failed downloads; the public stream below
     * switches delivery to the main thread.
     */
    internal val errorMessageSubject = PublishSubject.create<ErrorMessageEffect>()
    @JvmField
    val errorMessageStream: Observable<ErrorMessageEffect> =
        errorMessageSubject.hide().observeOn(AndroidSchedulers.mainThread())

    internal val openReplicaPageSubject = PublishSubject.create<OpenPageEffect>()
    internal val openInterstitialAdSubject = PublishSubject.create<OpenInterstitialAdEffect>()

    /**
     * Set when an open starts and cleared by the download callbacks. While it is true, pageClicked
     * and interstitialAdClicked are ignored.
     */
    private var isOpeningIssue: Boolean = false

    @JvmField
    val openReplicaPageStream: Observable<OpenPageEffect> = openReplicaPageSubject.hide()

    /**
     * Concatenates the overview items of all IssueData entries, in the order issueDataManager
     * emits them.
     */
    private val itemsOverviewStream = issueDataManager.itemStream.map { issueItems ->
        generateDisplayItems(issueItems)
    }

    @JvmField
    val openInterstitialAdStream: Observable<OpenInterstitialAdEffect> =
        openInterstitialAdSubject.hide()

    /**
     * combineLatest needs one value from each source. Since selectedIssueSubject starts with an
     * empty list, the first item list from issueDataManager produces output straight away.
     * runBlocking lets the suspend createOverviewItems run inside an Rx map on the computation
     * scheduler. Example: items [first page A, spread A1, first page B] with expanded [A] become
     * [first page A expanded, spread A1, first page B collapsed], plus any ad items.
     */
    private val filteredItemStream: Observable<List<OverviewItem>> = (
        Observable.combineLatest(
            itemsOverviewStream.hide(),
            selectedIssueSubject.hide()
        ) { replicaOverviewItems: List<OverviewItem>, selectedIssues: List<IssueIdentifier>? ->
            Pair(replicaOverviewItems, selectedIssues)
        }.observeOn(Schedulers.computation()).map { (replicaOverviewItems, selectedIssues) ->
            runBlocking(
                EmptyCoroutineContext,
                {
                    // The !! relies on selectedIssueSubject only ever receiving non-null lists,
                    // which holds for its default and for addSelectedIssue and
                    // removeSelectedIssue.
                    createOverviewItems(selectedIssues!!, replicaOverviewItems)
                }
            )
        }
    ).distinctUntilChanged()

    @JvmField
    val itemsStream: Observable<List<OverviewItem>> =
        filteredItemStream.observeOn(AndroidSchedulers.mainThread())

    /**
     * Emits only after a bookmark has been hovered. itemsStream acts only as a trigger to
     * recompute, since its list is not read. If the hovered bookmark is not in the list, indexOf
     * gives -1, which makes hasPrevious false and hasNext true whenever the list is non-empty.
     * Example: with three bookmarks and the hovered one at index 2, hasPrevious is true and
     * hasNext is false.
     */
    @JvmField
    val bookmarkStream: Observable<BookmarkNavigatorState> =
        (
            Observable.combineLatest(
                hoveredBookmarkSubject.hide(),
                issueDataManager.bookmarkStream,
                itemsStream
            ) { bookmark: Bookmark?, bookmarks: List<Bookmark>, overviewItems: List<OverviewItem> ->
                val currentIndex = bookmarks.indexOf(bookmark)
                val hasPrevious = currentIndex - 1 >= 0
                val hasNext = currentIndex + 1 < bookmarks.size
                return@combineLatest BookmarkNavigatorState(bookmark!!.name, hasNext, hasPrevious)
            }
        ).distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())

    /**
     * Every DataResult the issue stream emits is handed to updateIssueData together with the
     * requested identifier, so failures are attributed to that identifier even when the result
     * carries no data.
     */
    fun fetchIssue(issueIdentifier: IssueIdentifier) {
        val issueStream = issueManager.loadIssue(issueIdentifier)
        AutoDispose.autoDisposable<DataResult<Issue>>(this).apply(issueStream).subscribe { dataResult ->
            updateIssueData(issueIdentifier, dataResult)
        }
    }

    /**
     * The order matters. State is reset and showTitle is decided before items are built, because
     * ItemFactory receives showTitle and selectedSpreadPos. The primary issue is then stored and
     * expanded, and the context issue is requested last.
     */
    fun setPrimaryIssue(
        issueContainer: ReadingModeActivity.IssueContainer,
        spreadPos: SelectedPage
    ) {
        this.selectedSpreadPos = spreadPos
        val issue = issueContainer.issue
        val selectedIssueIdentifier = issue?.identifier
        val contextIssueIdentifier = issueContainer.contextIssueIdentifier
        this.selectedIssueIdentifier = selectedIssueIdentifier

        // Clearing first keeps items from a previously shown issue from mixing with the new one.
        issueDataManager.clear()

        // Titles are shown whenever a different context issue will be merged in. Otherwise they
        // are shown only if the primary issue has inserts, and a null issue gives false.
        if (contextIssueIdentifier != null && selectedIssueIdentifier != contextIssueIdentifier) {
            showTitle = true
        } else {
            showTitle = issue?.insertIssues?.isNotEmpty() ?: false
        }

        // Create issue data objects
        val issues = mutableListOf<IssueData>()

        // With a null issue nothing is seeded and nothing is expanded, but the context issue can
        // still be loaded below.
        issue?.let {
            val issueData = IssueData(
                it.identifier,
                ItemFactory.createDisplayObjectsForIssue(
                    it,
                    it.identifier,
                    this.selectedSpreadPos,
                    showTitle
                ),
                true
            )
            issues.add(issueData)
            // Each insert issue becomes a collapsed IssueData that holds only its first page.
            val attachmentIssueData = createAttachmentData(it.insertIssues)
            issues.addAll(attachmentIssueData)
            // The order is the primary issue first, then the inserts in the same order as
            // insertIssues.
            val ordering = ArrayUtils.convert(issues) { obj: IssueData -> obj.issueIdentifier }

            // Update data in issue data manager
            issueDataManager.setData(issues)
            // Mark this issue as expanded (selected)
            expandIssueAndFetchIfNeeded(it.identifier)
            // The order of the issues
            issueDataManager.updateOrder(ordering)
        }

        // Load the issue context
        if (contextIssueIdentifier != null && selectedIssueIdentifier != contextIssueIdentifier) {
            // The context issue arrives asynchronously, and updateIssueContextData merges it into
            // the existing data when it does.
            val contextIssueStream = issueManager.loadIssue(contextIssueIdentifier)
            AutoDispose.autoDisposable<DataResult<Issue>>(this).apply(contextIssueStream).subscribe { issueResult: DataResult<Issue> ->
                updateIssueContextData(issueResult)
            }
        }
    }

    /**
     * Going through a HashSet makes adding an already expanded issue harmless, but the list order
     * is not kept; that is fine because consumers only call contains on it. Emitting a new list
     * makes filteredItemStream recompute.
     */
    private fun addSelectedIssue(issueIdentifier: IssueIdentifier) {
        val set = HashSet(selectedIssueSubject.value!!)
        set.add(issueIdentifier)
        selectedIssueSubject.onNext(ArrayList(set))
    }

    /**
     * Turns each insert issue into an IssueData whose only item is the insert's first page, with
     * the flag set to false, unlike the true used for main issues.
     */
    private fun createAttachmentData(issues: MutableList<InsertIssue>): List<IssueData> {
        return ArrayUtils.convert(issues) { attachment: InsertIssue ->
            val spreads: MutableList<OverviewItem> = mutableListOf()
            spreads.add(ItemFactory.createFirstPage(attachment))
            // create issue data
            IssueData(attachment.issueIdentifier, spreads, false)
        }
    }

    /**
     * Ads are requested only for the titles of expanded issues, so a collapsed insert of another
     * title gets no interstitials. Items that are neither FirstPageItem nor SpreadItem are dropped
     * here.
     */
    internal suspend fun createOverviewItems(
        expandedIssues: List<IssueIdentifier>,
        replicaOverviewItems: List<OverviewItem>
    ): List<OverviewItem> {
        // Example: expanded issues with title ids 7, 7 and 9 lead to a single request for [7, 9].
        val interstitialAds = adsManager.multipleTitlesInterstitialAds(expandedIssues.map { it.titleId }.distinct())
        val titleInterstitials = interstitialAds
            .groupBy { it.titleId }

        val filteredItems: MutableList<OverviewItem> = mutableListOf()
        // Filter the items using information from expandedIssue
        for (item in replicaOverviewItems) {
            when (item) {
                is FirstPageItem -> {
                    // Show first page for all issues, but only expand if isExpanded is true
                    val expandedItem = item.setIsExpanded(
                        expandedIssues.contains(item.issueIdentifier)
                    )
                    filteredItems.add(expandedItem)
                }

                is SpreadItem -> {
                    // Show spread only if their issue is expanded
                    if (expandedIssues.contains(item.issueIdentifier)) {
                        filteredItems.add(item)
                    }
                }
            }
        }

        return filteredItems.expandInterstitialAds(
            titleInterstitials,
            selectedSpreadPos
        )
    }

    /**
     * Copies the list and, right after each spread or first page, adds an InterstitialAdItem for
     * every ad page that findAdForPage matches against that item's part name and page numbers. Ads
     * are looked up by the item's title id, so an issue only gets ads of its own title.
     */
    private fun List<OverviewItem>.expandInterstitialAds(
        interstitialAds: Map<Int, List<TitleInterstitialAd>>,
        selectedPage: SelectedPage
    ): List<OverviewItem> {
        val expandedItems: MutableList<OverviewItem> = mutableListOf()
        this.forEach { item ->
            expandedItems.add(item)
            // These defaults leave any other item type without page numbers, so the ad lookup
            // below is skipped for it.
            var pageNumbers: List<Int> = listOf()
            var partName = ""
            var issueIdentifier: IssueIdentifier? = null
            when (item) {
                is SpreadItem -> {
                    partName = item.partName
                    // A spread is matched on both of its page numbers, while a first page is
                    // matched only on its own.
                    pageNumbers = listOf(
                        item.leftPageNumber,
                        item.rightPageNumber
                    )
                    issueIdentifier = item.issueIdentifier
                }

                is FirstPageItem -> {
                    partName = item.partName
                    pageNumbers = listOf(item.pageNumber)
                    issueIdentifier = item.issueIdentifier
                }

                else -> {}
            }
            if (pageNumbers.isNotEmpty() && issueIdentifier != null) {
                val interstitials = interstitialAds[issueIdentifier.titleId] ?: emptyList()
                interstitials.forEach {
                    val adPages = it.findAdForPage(partName, pageNumbers, listOf())
                    adPages.forEach { adPage ->
                        val isSelected = when (selectedPage) {
                            is SelectedPage.Interstitial -> {
                                // An ad is marked selected only when both its id and its page
                                // number equal the selected interstitial, so one ad placed on two
                                // pages is selected at only one of them.
                                adPage.ad.id == selectedPage.interstitialId && adPage.pageNumber == selectedPage.pageNumber
                            }

                            is SelectedPage.Spread -> false
                        }
                        expandedItems.add(
                            InterstitialAdItem(
                                isSelected = isSelected,
                                spreadPosition = null,
                                advertisement = adPage.ad,
                                pageNumber = adPage.pageNumber,
                                issueIdentifier = issueIdentifier
                            )
                        )
                    }
                }
            }
        }
        return expandedItems
    }

    /**
     * Concatenates item lists in the order of issueItems, so the issue order set with updateOrder
     * decides the display order.
     */
    private fun generateDisplayItems(issueItems: List<IssueData>): List<OverviewItem> {
        val overviewItemList: MutableList<OverviewItem> = mutableListOf()
        issueItems.forEach { issueItem ->
            overviewItemList.addAll(issueItem.overviewItems)
        }
        return overviewItemList
    }

    /**
     * Follows the same flow as openIssue, but emits an OpenInterstitialAdEffect and shows no
     * loading indicator on a spread.
     */
    private fun openInterstitialAd(
        adItem: InterstitialAdItem
    ) {
        if (isOpeningIssue) return
        isOpeningIssue = true

        val issueIdentifier = adItem.issueIdentifier
        if (issueIdentifier == selectedIssueIdentifier) {
            // Load selected issue in reading mode
            openInterstitialAdSubject.onNext(
                OpenInterstitialAdEffect(
                    interstitialAdItem = adItem
                )
            )
        } else {
            // Download other issues
            IssueDownloadService.forIssue(issueIdentifier)
                .with(object : IssueDownloadService.DownloadCallback() {
                    override fun onDownloadStarted() {
                    }

                    override fun onDownloaded(issueIdentifiers: Array<IssueIdentifier>) {
                        // The downloaded issue is marked as read before the effect is emitted.
                        IssueInfoCache.getWriter(issueIdentifier).setRead(true).commit()
                        openInterstitialAdSubject.onNext(
                            OpenInterstitialAdEffect(
                                interstitialAdItem = adItem
                            )
                        )
                        isOpeningIssue = false
                    }

                    override fun onDownloadProgress(
                        currentDownloadBytes: Long,
                        totalDownloadBytes: Long
                    ) {
                    }

                    // A failed download shows a generic open-failed message and releases the open
                    // guard so another click is accepted.
                    override fun onFail(throwable: Throwable) {
                        val localizedMessage =
                            SyneniaReaderApplication.context.getString(R.string.snackbar_open_issue_failed)
                        errorMessageSubject.onNext(ErrorMessageEffect(localizedMessage))
                        isOpeningIssue = false
                    }

                    override fun onAccessDenied() {
                    }

                    // The guard is also released here, in case the download ends without
                    // onDownloaded or onFail.
                    override fun hideProgressBar() {
                        isOpeningIssue = false
                    }
                })
                .fetch()
        }
    }

    /**
     * Takes a single list from a fresh subscription to filteredItemStream, which also runs
     * createOverviewItems again, then moves the hovered bookmark by the offset and reports where
     * it sits in that list.
     */
    private fun navigateToBookmark(bookmarkOffset: Int) {
        with(AutoDispose.autoDisposable<List<OverviewItem>>(this).apply(filteredItemStream.take(1))) {
            subscribe { items: List<OverviewItem> ->

                // Let's select a new bookmark
                val bookmarks = issueDataManager.bookmarks
                val indexOf = bookmarks.indexOf(hoveredBookmarkSubject.value)
                // The new index is clamped to the valid range. Example: with four bookmarks,
                // hovered index 3 and an offset of +1 gives 4, which is clamped to 3. With no
                // hovered bookmark (index -1), an offset of -1 gives -2, which is clamped to 0.
                val newIndex = indexOf + bookmarkOffset

                val bookmark = bookmarks[max(0.0, min(newIndex.toDouble(), (bookmarks.size - 1).toDouble())).toInt()]

                // Update which bookmark we currently are hovering
                hoveredBookmarkSubject.onNext(bookmark)

                // Only the first item carrying the chosen bookmark is reported; return@subscribe
                // ends the loop at that match.
                items.forEachIndexed { index: Int, overviewItem: OverviewItem ->
                    if (overviewItem.getBookmark() == bookmark) {
                        goToBookmarkEventSubject.onNext(index)
                        return@subscribe
                    }
                }
            }
        }
    }

    /**
     * Puts a loading indicator on the clicked spread. For the selected issue it emits an
     * OpenPageEffect at once. For any other issue it downloads first and emits the effect from
     * onDownloaded.
     */
    private fun openIssue(
        issueIdentifier: IssueIdentifier,
        spreadId: Int,
        pageId: Int
    ) {
        if (isOpeningIssue) return
        isOpeningIssue = true

        issueDataManager.setLoadingIndicator(issueIdentifier, spreadId, true)
        if (issueIdentifier == selectedIssueIdentifier) {
            // Load selected issue in reading mode
            openReplicaPageSubject.onNext(OpenPageEffect(issueIdentifier, spreadId, pageId))
        } else {
            // Download other issues
            IssueDownloadService.forIssue(issueIdentifier)
                .with(object : IssueDownloadService.DownloadCallback() {
                    override fun onDownloadStarted() {
                    }

                    override fun onDownloaded(issueIdentifiers: Array<IssueIdentifier>) {
                        IssueInfoCache.getWriter(issueIdentifier).setRead(true).commit()
                        openReplicaPageSubject.onNext(OpenPageEffect(issueIdentifier, spreadId, pageId))
                        isOpeningIssue = false
                    }

                    override fun onDownloadProgress(
                        currentDownloadBytes: Long,
                        totalDownloadBytes: Long
                    ) {
                    }

                    override fun onFail(throwable: Throwable) {
                        val localizedMessage = SyneniaReaderApplication.context.getString(R.string.snackbar_open_issue_failed)
                        errorMessageSubject.onNext(
                            ErrorMessageEffect(localizedMessage)
                        )
                        isOpeningIssue = false
                    }

                    override fun onAccessDenied() {
                    }

                    override fun hideProgressBar() {
                        // The spread's loading indicator is cleared here and not in onDownloaded,
                        // so it stays visible until the download service hides its progress bar.
                        issueDataManager.setLoadingIndicator(issueIdentifier, spreadId, false)
                        isOpeningIssue = false
                    }
                })
                .fetch()
        }
    }

    /**
     * Collapsing only changes the expanded set. The issue's loaded data stays in issueDataManager.
     */
    private fun removeSelectedIssue(issueIdentifier: IssueIdentifier) {
        val set = HashSet(selectedIssueSubject.value!!)
        set.remove(issueIdentifier)
        selectedIssueSubject.onNext(ArrayList(set))
    }

    /**
     * Merges a loaded context issue and its inserts into the existing data. A result without data
     * is ignored. ItemFactory is given the selected issue's identifier, not the context issue's
     * own identifier.
     */
    private fun updateIssueContextData(result: DataResult<Issue>) {
        val issue = result.data
        if (issue != null) {
            val displayObjects = ItemFactory.createDisplayObjectsForIssue(
                issue,
                this.selectedIssueIdentifier!!,
                this.selectedSpreadPos,
                showTitle
            )
            val issues: MutableList<IssueData> = mutableListOf()
            issues.add(IssueData(issue.identifier, displayObjects, true))
            val attachmentIssueData = createAttachmentData(issue.insertIssues)
            issues.addAll(attachmentIssueData)
            // Update existing issue data in manager
            issueDataManager.updateIssueData(issues)
            // The new order puts the context issue first, followed by its inserts.
            val ordering = mutableListOf<IssueIdentifier>()
            ordering.add(issue.identifier)
            val attachedIssues = ArrayUtils.convert(issue.insertIssues) { it.issueIdentifier }
            ordering.addAll(attachedIssues)
            issueDataManager.updateOrder(ordering)
        }
    }

    /**
     * On success, this issue's items are rebuilt and replaced. On failure, an error message is
     * picked and the issue is collapsed again.
     */
    private fun updateIssueData(identifier: IssueIdentifier, result: DataResult<Issue>) {
        result.data?.let {
            val displayObjects = ItemFactory.createDisplayObjectsForIssue(
                it,
                this.selectedIssueIdentifier!!,
                this.selectedSpreadPos,
                showTitle
            )
            val issueData = IssueData(it.identifier, displayObjects, true)
            // Update existing issue data in manager
            issueDataManager.updateIssueData(issueData)
        } ?: run {
            // Because && binds tighter than ||, the timeout branch is taken either for a
            // ServerUnreachableError caused by a SocketTimeoutException, or for any error whose
            // cause is an UnknownHostException.
            val error = result.error
            if (error is HttpError.PrenlyHttpError) {
                // Show error message
                errorMessageSubject.onNext(ErrorMessageEffect(error.localizedMessage))
            } else if (error is HttpError.ServerUnreachableError && error.cause is SocketTimeoutException ||
                error?.cause is UnknownHostException
            ) {
                // Time out
                val message = if (ConnectivityUtils.isConnectedToInternet()) {
                    // The retry instructions appear when a connection exists; the
                    // server-unavailable text appears otherwise.
                    SyneniaReaderApplication.context.getString(R.string.connection_error_instructions_retry)
                } else {
                    SyneniaReaderApplication.context.getString(R.string.connection_error_server_unavailable_instructions)
                }
                errorMessageSubject.onNext(ErrorMessageEffect(message))
            } else {
                // Show error message
                errorMessageSubject.onNext(
                    ErrorMessageEffect(
                        SyneniaReaderApplication.context.getString(R.string.an_error_occurred)
                    )
                )
            }
            // Remove the issue from selected issues on error
            removeSelectedIssue(identifier)
        }
    }

    /**
     * Moves to the next bookmark; navigateToBookmark clamps the result at the last one.
     */
    fun nextBookmarkClicked() {
        navigateToBookmark(1)
    }

    /**
     * Moves to the previous bookmark; navigateToBookmark clamps the result at the first one.
     */
    fun previousBookmarkClicked() {
        navigateToBookmark(-1)
    }

    /**
     * Sets the hovered bookmark, which becomes the starting point for the next and previous
     * buttons and the name shown in bookmarkStream.
     */
    fun updateBookmarkHovered(bookmark: Bookmark) {
        hoveredBookmarkSubject.onNext(bookmark)
    }

    /**
     * Only removes the issue from the expanded set; its loaded data is kept.
     */
    fun collapseIssue(issueIdentifier: IssueIdentifier) {
        removeSelectedIssue(issueIdentifier)
    }

    /**
     * The issue is marked expanded at once, without waiting for the fetch. A fetch is started only
     * if issueDataManager reports the issue as not loaded.
     */
    fun expandIssueAndFetchIfNeeded(issueIdentifier: IssueIdentifier) {
        if (!issueDataManager.isIssueLoaded(issueIdentifier)) {
            fetchIssue(issueIdentifier)
        }
        addSelectedIssue(issueIdentifier)
    }

    /**
     * The spread index and page index are passed on unchanged to openIssue and end up in the
     * OpenPageEffect.
     */
    fun pageClicked(issueIdentifier: IssueIdentifier, spreadIndex: Int, pageIndex: Int) {
        openIssue(issueIdentifier, spreadIndex, pageIndex)
    }

    /**
     * Forwards to openInterstitialAd, which ignores the click while another open is in progress.
     */
    fun interstitialAdClicked(interstitialAdItem: InterstitialAdItem) {
        openInterstitialAd(interstitialAdItem)
    }
}
