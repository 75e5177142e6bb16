/*
 * Drives a single title's page: it shows the title, an optional description and that title's
 * issues as one adapter list, and turns user actions into state updates or one-off side effects.
 * The constructor wires a paging issue source, the open-in-progress set and the download status
 * into one issue list stream. When the view is loaded, that stream is combined with the title
 * list, the favorites and the title page configuration. Each combined emission either rebuilds the
 * page state or replaces it with an error state. Access-denied callbacks from downloading or
 * opening an issue are routed to login, subscription or purchase dialogs according to the app
 * configuration.
 */
package se.synenia.media.reader.screens.titlepage

import android.app.Application

import org.orbitmvi.orbit.Container
import org.orbitmvi.orbit.syntax.IntentContext
import org.orbitmvi.orbit.viewmodel.container

import se.synenia.media.reader.R
import se.synenia.media.reader.base.R as BaseR
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.media.reader.billing.BillingManager
import se.synenia.media.reader.event.net.NoInternetCause
import se.synenia.media.reader.issuemanager.IssueManager
import se.synenia.media.reader.issuemanager.PrenlyIssueManager
import se.synenia.media.reader.issuemanager.query.IssueQuery
import se.synenia.media.reader.mvi.MviViewModel
import se.synenia.media.reader.screens.adapter.ArchiveAdapterItemConverter
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem
import se.synenia.media.reader.screens.adapter.items.HeaderRole
import se.synenia.media.reader.screens.adapter.items.LoadingArchiveItem
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem
import se.synenia.media.reader.screens.adapter.items.RemovableItem
import se.synenia.media.reader.screens.adapter.items.RetryArchiveItem
import se.synenia.media.reader.screens.adapter.items.BigTitleItem
import se.synenia.media.reader.screens.adapter.items.CollapsibleTextItem
import se.synenia.media.reader.screens.adapter.items.IconData
import se.synenia.media.reader.screens.archive.datasource.PagingDataSource
import se.synenia.media.reader.screens.archive.datasource.issue.IssueDataSource
import se.synenia.media.reader.screens.archive.datasource.issue.api.IssueDataApiImpl
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem
import se.synenia.media.reader.screens.archive.models.ArchiveItemData
import se.synenia.media.reader.screens.archive.models.RequestData
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue
import se.synenia.media.reader.titlemanager.TitleManager
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.usermanager.UserManager
import se.synenia.media.reader.utils.ArrayUtils
import se.synenia.media.reader.utils.ColorUtils
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory
import se.synenia.media.reader.utils.ConnectivityUtils
import se.synenia.prenly.domain.configuration.model.TitlePageConfiguration
import se.synenia.prenly.domain.model.AppConfig
import se.synenia.prenly.domain.model.InAppProduct
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.Media
import se.synenia.prenly.domain.model.Title
import se.synenia.prenly.domain.model.net.DataResult

import androidx.appcompat.R.attr as ThemeAttr
import androidx.core.content.ContextCompat as ColorLoader
import autodispose2.AutoDispose
import com.google.android.material.color.MaterialColors
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber
import unnamed.ConfigurationRepository

/**
 * The manager and repository parameters default to shared singletons, so callers need only pass
 * the application and the id of the title to show.
 */
class TitlePageViewModel(
    application: Application,
    val titleId: Int,
    private val titleManager: TitleManager = TitleManagerImpl.getInstance(),
    private val issueManager: IssueManager = PrenlyIssueManager.getInstance(),
    private val configurationRepository: ConfigurationRepository = ConfigurationRepositoryFactory.getRepo(),
) : MviViewModel<TitlePageState, TitlePageSideEffect, TitlePageViewAction>(application) {

    /**
     * The two drawables and two descriptions are read once at construction and reused by every
     * page rebuild for the favorite toggle icon.
     */
    internal val favoriteDrawable = ColorLoader.getDrawable(application, R.drawable.ic_favorite_filled)
    internal val removeFavoritesContextDescription = application.getString(BaseR.string.remove_favorite)
    internal val notFavoriteDrawable = ColorLoader.getDrawable(application, R.drawable.ic_favorite_unfilled)
    internal val addFavoritesContextDescription = application.getString(BaseR.string.add_favorite)

    /**
     * Remembers the description's collapse choice across rebuilds, so a new emission from the
     * issue stream does not reopen or reclose it.
     */
    internal var isDescriptionCollapsed = true

    /**
     * Assigned inside createDataSource while issueResultStream is initialized; this works because
     * this property is declared, and so set to null, before that initializer runs. Moving it below
     * would overwrite the source with null.
     */
    private var dataSource: IssueDataSource? = null
    private var retryTextColor = 0

    private val itemConverter = ArchiveAdapterItemConverter()
    override val container: Container<TitlePageState, TitlePageSideEffect> =
        container(TitlePageState.TitlePageData())
    /**
     * Starts with a value, so the switchMap in loadData runs as soon as it is subscribed; each
     * retry pushes another value to rebuild the combined stream.
     */
    private val refreshDataSourceSubject = BehaviorSubject.createDefault(true)
    private val loadingIssuesFlow: Observable<Set<OpeningIssue>> = IssueDownloadService.issueOpenInProgressFlow

    /**
     * combineLatest emits only after all three sources have emitted once, then re-emits on any
     * change, so an issue's opening or download status is redrawn without reloading pages.
     */
    private var issueResultStream = Observable.combineLatest(
        loadingIssuesFlow, issueManager.issueDownloadStatusFlow, createDataSource().pageStream
    ) { openingIssues, downloadIssues, pageData ->

        val isSearchResultNotEmpty = pageData.items.isNotEmpty()
        val boughtIssues = ArrayUtils.convert(pageData.items) {
            itemConverter.sourceToAdapterItem(it, openingIssues, downloadIssues)
        }
        // Example: a page with 3 issues and a known total of 12 gives the quantity string
        // formatted with 12 at index 0, then the 3 issue items.
        if (pageData.isTotalEntriesExists()) {
            val text = SyneniaReaderApplication.getContext().resources
                .getQuantityString(BaseR.plurals.x_issues_plural, pageData.totalEntries, pageData.totalEntries)
            boughtIssues.add(0, HeaderArchiveItem(text, TITLE_HITS_ITEM_ID, role = HeaderRole.SubHeader))
        }
        // The loading row and the retry row are appended after the issues so they show at the
        // bottom of the list.
        if (pageData.isLoading) {
            boughtIssues.add(LoadingArchiveItem())
        }
        pageData.errorLoadingLastPage?.let { exception ->
            boughtIssues.add(RetryArchiveItem(exception, retryTextColor))
        }
        ArchiveItemData(
            boughtIssues,
            isSearchResultNotEmpty,
            pageData.isLoading,
            pageData.isFinished,
            pageData.isFailedLoadingLastPage,
            RequestData(pageData.requestId, pageData.totalEntries)
        )
    }

    private fun closePage() = intent {
        postSideEffect(TitlePageSideEffect.ClosePageEffect)
    }

    /**
     * Opens the purchase dialog unless a purchase is already running, in which case nothing is
     * posted and the retry callback is never offered.
     */
    private fun determinePurchaseView(
        config: AppConfig,
        contextIssueIdentifier: IssueIdentifier?,
        thumbnail: Media?,
        itemName: String?,
        retryCallback: () -> Unit
    ) {
        if (!BillingManager.instance.isPurchaseInProgress) {
            intent {
                postSideEffect(
                    TitlePageSideEffect.DisplayPurchaseDialog(contextIssueIdentifier, thumbnail, itemName, retryCallback)
                )
            }
        }
    }

    /**
     * Returns without any effect while no configuration is loaded. With products: a title covered
     * by an active product, or an external login module, leads to the purchase dialog; a logged-in
     * user gets the subscription dialog; otherwise login is requested. Without products, login is
     * requested unless the user is logged in, in which case the subscription dialog is shown.
     */
    internal fun handleIssueAccessDenied(item: PublicationPreviewBrowsableItem, retryCallback: () -> Unit) {
        val config = configurationRepository.currentConfig() ?: return
        if (config.hasProducts()) {
            // Checks the issue's own title id, not this page's titleId.
            if (titleHasProduct(config.inAppProducts, item.issueIdentifier.titleId)) {
                determinePurchaseView(config, item.issueIdentifier, item.thumbnail, item.itemName, retryCallback)
            } else if (UserManager.isLoggedIn()) {
                intent {
                    postSideEffect(TitlePageSideEffect.DisplaySubscriptionDialog)
                }
            } else if (config.isLoginModuleExternal) {
                determinePurchaseView(config, item.issueIdentifier, item.thumbnail, item.itemName, retryCallback)
            } else {
                intent {
                    postSideEffect(TitlePageSideEffect.Login { retryCallback() })
                }
            }
        } else {
            if (!UserManager.isLoggedIn()) {
                intent {
                    postSideEffect(TitlePageSideEffect.Login { retryCallback() })
                }
            } else {
                intent {
                    postSideEffect(TitlePageSideEffect.DisplaySubscriptionDialog)
                }
            }
        }
    }

    /**
     * Tokens are matched by identity against the two Favorite markers set in buildPageState; any
     * other token is ignored. The current state decides the call, so a filled icon removes the
     * favorite and an empty one adds it.
     */
    private fun iconClicked(itemId: Long, token: Any?) {
        val observable = if (token === Favorite.FAVORITE) {
            titleManager.removeFavorite(titleId)
        } else if (token === Favorite.NOT_FAVORITE) {
            titleManager.addFavorite(titleId)
        } else {
            return
        }
        // The subscription is bound to this view model's AutoDispose scope; the new favorite state
        // reaches the page through favoriteTitlesStream, not through this result.
        observable.to(AutoDispose.autoDisposable(this)).subscribe()
    }

    private fun loadData() {
        // switchMap drops the previous combined subscription whenever the subject emits, so a
        // retry restarts every source without stacking subscriptions.
        val observable = refreshDataSourceSubject
            .observeOn(Schedulers.io())
            .switchMap { _ ->
                Observable.combineLatest(
                    titleManager.loadTitles(),
                    titleManager.favoriteTitlesStream(),
                    configurationRepository.titlePageConfigurationStream,
                    issueResultStream
                ) { titles, favorites, favoriteTitlesConfiguration, items ->
                    IssuesFavoritesTitles(titles, favorites, favoriteTitlesConfiguration, items)
                }
            }

        val consumer = Consumer<IssuesFavoritesTitles> { data ->
            if (data.titles.indicatesSuccess()) {
                data.titles
                    .data
                    .firstOrNull { it.id == titleId }
                    ?.also { title ->
                        pageLoad(title, data.favorites, data.titlePageConfiguration.favoriteTitlesEnabled, data.items)
                    }
                    ?: updateError(NoInternetCause.UNREACHABLE_SERVER, getErrorTextColor(data.titlePageConfiguration.errorTextColor))
            } else {
                Timber.e(data.titles.error, "Loading the titles failed")
                updateError(exceptionToCause(data.titles.error), getErrorTextColor(data.titlePageConfiguration.errorTextColor))
            }
        }
        observable.to(AutoDispose.autoDisposable(this)).subscribe(consumer)
    }

    private fun openMyContentClicked() = intent {
        postSideEffect(TitlePageSideEffect.OpenMyContentPageEffect)
    }

    /**
     * Runs the rebuild inside reduce so it is based on the state current at that moment.
     */
    private fun pageLoad(title: Title, favorites: TitleManager.FavoriteTitles, isFavoritesSupported: Boolean, items: ArchiveItemData) = intent {
        reduce {
            buildPageState(favorites, title, this@TitlePageViewModel, isFavoritesSupported, items, this)
        }
    }

    private fun buildPageState(
        titles: TitleManager.FavoriteTitles,
        title: Title,
        model: TitlePageViewModel,
        isFavoritesSupported: Boolean,
        data: ArchiveItemData,
        context: IntentContext<TitlePageState>
    ): TitlePageState {
        // Starting from the current data state keeps fields not set here, such as the top header
        // flag; after an error state it starts from defaults.
        val state = context.state as? TitlePageState.TitlePageData
            ?: TitlePageState.TitlePageData()
        val items = mutableListOf<PublicationPreviewAdapterItem>()
        val favorite = titles.isFavorite(title.id)
        val drawable = if (favorite) model.favoriteDrawable else model.notFavoriteDrawable
        // Passing null removes the favorite icon when the configuration disables favorite titles.
        val iconData = if (isFavoritesSupported) {
            if (favorite)
                IconData(drawable, Favorite.FAVORITE, model.removeFavoritesContextDescription)
            else
                IconData(model.notFavoriteDrawable, Favorite.NOT_FAVORITE, model.addFavoritesContextDescription)
        } else null
        // The list order is the big title, then the description if present, then the issue rows
        // from the archive data; the non-null assertion throws if the title has no name.
        items.add(BigTitleItem(title.name!!, BIG_TITLE_ID, iconData))

        if (title.description != null) {
            items.add(CollapsibleTextItem(title.description!!, MAX_ROWS, model.isDescriptionCollapsed, COLLAPSIBLE_TEXT_ID))
        }
        items.addAll(data.items)

        // The top header visibility is kept from the current state
        return state.copy(
            items,
            title.name!!,
            isFinished = data.isFinished,
            isOccupied = data.isLoading || data.isError,
        )
    }

    /**
     * Only a data state changes; an error state is returned unchanged, and the value from the
     * action is stored as showTopBarHeader as it is.
     */
    private fun showTopHeader(hidden: Boolean) = intent {
        reduce {
            when (val state = state) {
                is TitlePageState.TitlePageData -> state.copy(showTopBarHeader = hidden)
                else -> state
            }
        }
    }

    /**
     * Only the description id updates the stored flag used by later rebuilds; the reduce below
     * changes every collapsible item whose id matches in the current list.
     */
    private fun setCollapsed(id: Long, collapsed: Boolean) = intent {
        if (id == COLLAPSIBLE_TEXT_ID) {
            isDescriptionCollapsed = collapsed
        }
        reduce {
            val state = state
            when (state) {
                is TitlePageState.TitlePageData -> state.copy(
                    items = state.items.map { item ->
                        when (item) {
                            is CollapsibleTextItem -> {
                                if (item.itemId == id) {
                                    item.copy(isCollapsed = collapsed)
                                } else {
                                    item
                                }
                            }
                            else -> item
                        }
                    }
                )
                else -> state
            }
        }
    }

    /**
     * Replaces the whole state, so the list is dropped until the next successful emission rebuilds
     * it.
     */
    private fun updateError(error: NoInternetCause, tabBarTintColor: Int) = intent {
        reduce { TitlePageState.TitlePageError(error, tabBarTintColor) }
    }

    /**
     * Each action maps to one handler; ViewLoaded starts the combined subscription that every
     * later list update depends on.
     */
    override fun onAction(action: TitlePageViewAction) {
        when (action) {
            TitlePageViewAction.ViewLoaded -> loadData()
            TitlePageViewAction.BackPressed -> closePage()
            is TitlePageViewAction.IsListHeaderHidden -> showTopHeader(action.isHidden)
            is TitlePageViewAction.CollapseTextAction -> setCollapsed(action.id, action.isCollapsed)
            TitlePageViewAction.ReachedBottomOfPage -> loadNextPage()
            is TitlePageViewAction.DeleteClickAction -> deleteItem(action.item)
            is TitlePageViewAction.DownloadClickAction -> downloadItem(action.item)
            is TitlePageViewAction.ItemClickAction -> itemClick(action.item)
            TitlePageViewAction.OpenMyContentClickAction -> openMyContentClicked()
            TitlePageViewAction.RetryClickAction -> retry()
            TitlePageViewAction.ReloadPageClickAction -> reloadPage()
            is TitlePageViewAction.IconClickAction -> iconClicked(action.itemId, action.token)
        }
    }

    /**
     * Loads the first page at once, before anything subscribes to pageStream, and keeps the source
     * so that later paging calls reach it.
     */
    private fun createDataSource(): PagingDataSource<SearchSourceItem> {
        val source = IssueDataSource(IssueDataApiImpl(PrenlyIssueManager.getInstance()), createIssueQuery())
        source.loadNext()
        dataSource = source
        return source
    }

    /**
     * Restricts the issue query to this page's title; the other two criteria are left null.
     */
    private fun createIssueQuery() = IssueQuery(listOf(titleId), null, null)

    private fun deleteItem(item: RemovableItem) {
        issueManager.deleteDownloadedIssue(item.issueIdentifier)
    }

    /**
     * Only a denied access is handled; progress, completion and failure are not shown here because
     * download status already reaches the list through issueDownloadStatusFlow.
     */
    internal fun downloadItem(item: PublicationPreviewBrowsableItem) {
        issueManager.downloadIssue(item.issueIdentifier,
            object : IssueManager.DownloadIssueCallback {
                override fun onAccessDenied() {
                    // The retry repeats the same download, so a successful login or purchase
                    // resumes it.
                    val retryCallback = { downloadItem(item) }
                    handleIssueAccessDenied(item, retryCallback)
                }

                override fun onDownloadProgress(progress: Int) { }

                override fun onDownloadStarted() { }

                override fun onDownloaded(issueInfo: Array<out IssueIdentifier>?) { }

                override fun onFail(e: Throwable?) { }
            })
    }

    /**
     * The exception itself is not inspected: the cause is chosen by current connectivity, so a
     * failure while online is reported as an unreachable server.
     */
    private fun exceptionToCause(e: Throwable?): NoInternetCause =
        if (ConnectivityUtils.isConnectedToInternet()) NoInternetCause.UNREACHABLE_SERVER
        else NoInternetCause.NO_INTERNET

    /**
     * Uses the theme's colorPrimary, falling back to the primary color resource; a configured
     * color string is parsed with that value as its fallback, and a null string yields it
     * directly.
     */
    private fun getErrorTextColor(colorToParse: String?): Int {
        val context = SyneniaReaderApplication.getContext()
        val colorPrimary = MaterialColors.getColor(context, ThemeAttr.colorPrimary, ColorLoader.getColor(context, BaseR.color.primary_color))
        return colorToParse?.let { ColorUtils.parseColor(it, colorPrimary) } ?: colorPrimary
    }

    /**
     * A null item, such as a click on a row that is not an issue, is ignored.
     */
    internal fun itemClick(item: PublicationPreviewBrowsableItem?) {
        item?.let { openIssue(it) }
    }

    /**
     * Does nothing while no data source exists.
     */
    private fun loadNextPage() {
        dataSource?.loadNext()
    }

    private fun openIssue(item: PublicationPreviewBrowsableItem) {
        // Only the ready and access-denied callbacks act; when the issue is ready, the screen
        // receives an open-issue effect carrying the part, article and page to show.
        IssueDownloadService.forIssue(item.issueIdentifier).with(object : IssueDownloadService.Callback {
            override fun hideProgressBar() { }

            override fun onAccessDenied() {
                // The retry goes through itemClick, so after login or purchase the same issue is
                // opened again.
                val retryCallback = { itemClick(item) }
                handleIssueAccessDenied(item, retryCallback)
            }

            override fun onDownloadProgress(progress: Long, total: Long) { }

            override fun onDownloadStarted() { }

            override fun onDownloaded(issueInfo: Array<out IssueIdentifier>?) { }

            override fun onFail(e: Throwable?) { }

            override fun onIssueReady(contextIssueIdentifier: IssueIdentifier, issue: Issue, partId: Int, articleId: Int, pageNr: Int) {
                intent {
                    postSideEffect(TitlePageSideEffect.OpenIssueEffect(contextIssueIdentifier, issue, partId, articleId, pageNr))
                }
            }
        }).open()
    }

    /**
     * Continues paging on the existing source rather than creating a new one.
     */
    private fun reloadPage() {
        dataSource?.loadNext()
    }

    /**
     * Restarts the combined subscription in loadData; the data source and its pages stay the same.
     */
    private fun retry() {
        refreshDataSourceSubject.onNext(true)
    }

    /**
     * True when at least one active product lists the title. Example: one inactive product with
     * title 5 and one active product with titles 5 and 7 gives true for 5 and false for 9.
     */
    private fun titleHasProduct(inAppProducts: List<InAppProduct>, titleId: Int): Boolean {
        var hasTitle = false
        for (product in inAppProducts) {
            if (product.titleIds.contains(titleId) && product.active) {
                hasTitle = true
            }
        }
        return hasTitle
    }

    override val logTag: String = "TitlePageViewModel"

    /**
     * The item ids keep the header, big title and description rows apart in the adapter list;
     * MAX_ROWS is passed to the description item.
     */
    companion object {
        private const val TITLE_HITS_ITEM_ID = 71554L
        private const val BIG_TITLE_ID: Long = 131398
        private const val COLLAPSIBLE_TEXT_ID: Long = 131397
        private const val MAX_ROWS = 3
    }

    /**
     * Holds one emission of the four sources combined in loadData, so the consumer handles them
     * together.
     */
    data class IssuesFavoritesTitles(
        val titles: DataResult<List<Title>>,
        val favorites: TitleManager.FavoriteTitles,
        val titlePageConfiguration: TitlePageConfiguration,
        val items: ArchiveItemData
    )
}
