/*
 * Runs the archive screen: search text, selected titles and from/to dates are held in subjects and
 * combined into a Filters value, and each distinct change, or a refresh pulse, builds a new paging
 * source. A non-empty query gives a search source and otherwise an issue listing. The newest
 * pager's pages are combined with the set of issues being opened and the download-status map into
 * ArchiveItemData for the list. Clicks emit one-shot UI events on the main thread, archive
 * configuration sets search visibility, single-title mode and the earliest pickable date, and the
 * title filter is rebuilt on page loads, filter resets and title-list events.
 */
package se.synenia.media.reader.screens.archive;

import android.app.Application;
import android.content.res.Resources;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManager;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterManagerImpl;
import se.synenia.media.reader.archivefiltermanager.ArchiveFilterTitles;
import se.synenia.media.reader.archivefiltermanager.DisplayDate;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.database.TitleListUpdatedEvent;
import se.synenia.media.reader.event.net.NoInternetCause;
import se.synenia.media.reader.issuemanager.IssueManager;
import se.synenia.media.reader.issuemanager.PrenlyIssueManager;
import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.net.authorization.AuthorityFactory;
import se.synenia.media.reader.replica.ReplicaSearchBoxes;
import se.synenia.media.reader.screens.adapter.ArchiveAdapterItemConverter;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.items.HeaderArchiveItem;
import se.synenia.media.reader.screens.adapter.items.LoadingArchiveItem;
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem;
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewBrowsableItem;
import se.synenia.media.reader.screens.adapter.items.RemovableItem;
import se.synenia.media.reader.screens.adapter.items.RetryArchiveItem;
import se.synenia.media.reader.screens.archive.datasource.PagingDataSource;
import se.synenia.media.reader.screens.archive.datasource.issue.IssueDataSource;
import se.synenia.media.reader.screens.archive.datasource.issue.api.IssueDataApiImpl;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;
import se.synenia.media.reader.screens.archive.datasource.search.SearchDataSource;
import se.synenia.media.reader.screens.archive.datasource.search.api.SearchDataNetworkApi;
import se.synenia.media.reader.screens.archive.models.ArchiveItemData;
import se.synenia.media.reader.screens.archive.models.Filters;
import se.synenia.media.reader.screens.archive.models.RequestData;
import se.synenia.media.reader.screens.archive.titleselectordialog.TitleFilter;
import se.synenia.media.reader.screens.archive.titleselectordialog.TitleFilterList;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue;
import se.synenia.media.reader.talkbackmanager.TalkbackManager;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.AutoDisposeViewModel;
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory;
import se.synenia.media.reader.utils.TitleUtils;
import se.synenia.prenly.domain.configuration.model.ArchiveConfiguration;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.Title;

import autodispose2.AutoDispose;
import autodispose2.ObservableSubscribeProxy;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import timber.log.Timber;
import unnamed.ConfigurationRepository;

public class ArchiveViewModel extends AutoDisposeViewModel {

    /**
     * pageLoaded rebuilds the pager only when more than this many milliseconds have passed since
     * the last pager was created.
     */
    private final static long TIME_BETWEEN_REFRESH = 1200000L; // 20 minutes
    /**
     * Starts at construction time and is reset in createSearchDataPager each time a pager is
     * built, so it measures the age of the current results.
     */
    private long timestampLastRefresh = System.currentTimeMillis();

    /**
     * Fixed id given to every hits header, so the header keeps the same identity across result
     * updates.
     */
    private final static long SEARCH_HITS_ITEM_ID = 1555L;
    /**
     * Zero until setRetryTextColor is called; copied into each RetryArchiveItem built afterwards.
     */
    private int retryTextColor;
    private final ArchiveFilterManager archiveFilterManager = new ArchiveFilterManagerImpl();
    private final IssueManager issueManager = PrenlyIssueManager.getInstance();
    private final UserManager userManager = UserManager.INSTANCE;
    private final ConfigurationRepository configurationRepository = ConfigurationRepositoryFactory.INSTANCE.getRepo();
    /**
     * The most recently built pager, used by loadNextPage; null until the first Filters value
     * reaches createSearchDataPager.
     */
    private PagingDataSource<SearchSourceItem> issueDataSource;
    /**
     * Emits the set of issues currently being opened; it is one of the three inputs of
     * createItemDataStream.
     */
    private final Observable<Set<OpeningIssue>> loadingIssuesFlow = IssueDownloadService.issueOpenInProgressFlow;

    /**
     * Tells the UI to open the title selector; titlesClicked sets showOnlySearchableItems when the
     * search text is non-empty.
     */
    public static class OpenTitleSelectorAction {
        public final boolean showOnlySearchableItems;
        public final boolean isSingleTitleSelection;

        public OpenTitleSelectorAction(boolean showOnlySearchableItems, boolean isSingleTitleSelection) {
            this.showOnlySearchableItems = showOnlySearchableItems;
            this.isSingleTitleSelection = isSingleTitleSelection;
        }
    }

    /**
     * Carries the lower bound, upper bound and current value for a date picker;
     * DisplayDate.NoValue() marks an absent bound or selection.
     */
    public static class OpenDatePickerEvent {
        public final DisplayDate selected;
        public final DisplayDate from;
        public final DisplayDate to;

        public OpenDatePickerEvent(DisplayDate from, DisplayDate to, DisplayDate selected) {
            this.from = from;
            this.to = to;
            this.selected = selected;
        }
    }

    /**
     * Emitted by searchQuery in place of applying the query when search needs a login; it has no
     * data.
     */
    public static class ShowLoginMessageEvent {
    }

    /**
     * Pairs the current Filters with whether the title selector should be shown; equals and
     * hashCode compare both fields.
     */
    public static class DisplayFilters {
        public final Filters filters;
        public final boolean showTitleSelector;

        public DisplayFilters(Filters filters, boolean showTitleSelector) {
            this.filters = filters;
            this.showTitleSelector = showTitleSelector;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DisplayFilters that = (DisplayFilters) o;
            return showTitleSelector == that.showTitleSelector && Objects.equals(filters, that.filters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(filters, showTitleSelector);
        }
    }

    // Events from the ViewModel
    private final PublishSubject<OpenTitleSelectorAction> openTitleSelectorSubject = PublishSubject.create();
    /**
     * hide() keeps subscribers from reaching the subject itself, and observeOn delivers each
     * action on the main thread.
     */
    public Observable<OpenTitleSelectorAction> openTitleSelectorStream = openTitleSelectorSubject.hide().
            observeOn(AndroidSchedulers.mainThread());

    private final PublishSubject<OpenDatePickerEvent> openFromDateSubject = PublishSubject.create();
    public Observable<OpenDatePickerEvent> openFromDateStream = openFromDateSubject.hide().
            observeOn(AndroidSchedulers.mainThread());

    private final PublishSubject<ShowLoginMessageEvent> showLoginMessageEventSubject = PublishSubject.create();
    public Observable<ShowLoginMessageEvent> showLoginMessageEventStream = showLoginMessageEventSubject.hide().
            observeOn(AndroidSchedulers.mainThread());

    private final PublishSubject<OpenDatePickerEvent> openToDateSubject = PublishSubject.create();
    public Observable<OpenDatePickerEvent> openToDateStream = openToDateSubject.hide().
            observeOn(AndroidSchedulers.mainThread());


    // Values that are fed into the ViewModel
    private final Observable<Filters> filtersStream;
    /**
     * Its value is ignored; each onNext makes combineLatest re-emit the current Filters, so a new
     * pager is built with unchanged filters.
     */
    private final BehaviorSubject<Boolean> refreshDataSourceStream;

    /**
     * Defaults to "" so filtersStream can emit before the user types and getValue() in
     * updateTitles and titlesClicked has a value.
     */
    private final BehaviorSubject<String> searchQuerySubject = BehaviorSubject.createDefault("");
    public final Observable<Boolean> showClearButtonStream = searchQuerySubject
            .map(str -> isNonEmpty(str));

    /**
     * Both date subjects start at NoValue, meaning no date bound, and clearFromDate, clearToDate
     * and clearFilterClicked reset them to it.
     */
    private final BehaviorSubject<DisplayDate> filterFromDateSubject = BehaviorSubject.createDefault(DisplayDate.NoValue());
    private final BehaviorSubject<DisplayDate> filterToDateSubject = BehaviorSubject.createDefault(DisplayDate.NoValue());
    /**
     * Has no default, so filtersStream emits nothing until updateTitles pushes the first list,
     * which the constructor does.
     */
    private final BehaviorSubject<TitleFilterList> filterTitlesSubject = BehaviorSubject.create();


    // Values that are output from the pipeline
    public Observable<DisplayFilters> filters;
    /**
     * Shared through replay(1).refCount(), so every subscriber gets the same pager and a late
     * subscriber receives the latest one.
     */
    private final Observable<PagingDataSource<SearchSourceItem>> searchDataSource;
    public Observable<ArchiveItemData> searchResultStream;
    public Observable<ArchiveConfiguration> archiveConfigurationStream;
    /**
     * False until the first configuration arrives in applyConfiguration.
     */
    private final BehaviorSubject<Boolean> showSearchSubject;
    public Observable<Boolean> showSearchStream;

    /**
     * Null until configuration arrives, in which case the pickers get NoValue as their lowest
     * date.
     */
    private Date archiveDatePickerEarliestDate;

    /**
     * False until configuration arrives; passed into each TitleFilterList and each
     * OpenTitleSelectorAction.
     */
    private boolean isSingleTitleSelection = false;

    private final ArchiveAdapterItemConverter itemConverter = new ArchiveAdapterItemConverter();

    public ArchiveViewModel(Application application) {
        super(application);


        // Combine all listeners into a generic Filters object
        filtersStream = Observable.combineLatest(
                searchQuerySubject.hide(),
                filterTitlesSubject.hide(),
                filterFromDateSubject.hide(),
                filterToDateSubject.hide(),
                Filters::new
        ).distinctUntilChanged();

        //Transform filters to display filters that can also have the showTitleSelector boolean
        filters = filtersStream
                .map(filters1 -> toDisplayFilters(filters1))
                .observeOn(AndroidSchedulers.mainThread());

        // Default true gives combineLatest a first value, so the first Filters already yields a
        // pager without an explicit refresh.
        refreshDataSourceStream = BehaviorSubject.createDefault(true);
        // combineLatest emits on a refresh pulse or a new Filters; passFilters drops the refresh
        // value and keeps the latest filters.
        Observable<Filters> refreshFilterStream = Observable.combineLatest(
                refreshDataSourceStream,
                filtersStream,
                (refresh, filter) -> passFilters(refresh, filter)
        );

        // Listen to hot publisher pulse to fire up a new search data pager that returns a new SearchResult pulse
        // Share the upstream so that all subscribers get the same pager, and not create a new one
        searchDataSource = refreshFilterStream
                .map(filter -> createSearchDataPager(filter))
                .subscribeOn(Schedulers.io()).replay(1).refCount();

        // Listen to all hot publishers used to create an ArchiveItemData
        searchResultStream = searchDataSource
                .switchMap(pager -> this.createItemDataStream(pager)).distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread());

        // Subscribed next so applyConfiguration sets search visibility, single-title mode and the
        // earliest date when configuration emits.
        archiveConfigurationStream = configurationRepository.archiveConfigurationStream;

        showSearchSubject = BehaviorSubject.createDefault(false);
        showSearchStream = showSearchSubject.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread());

        ((ObservableSubscribeProxy<ArchiveConfiguration>) AutoDispose.<ArchiveConfiguration>autoDisposable(this).apply(archiveConfigurationStream))
                .subscribe(configuration -> applyConfiguration((ArchiveConfiguration) configuration));

        // Seeds filterTitlesSubject, the last combineLatest input without a default, so
        // filtersStream can start emitting.
        updateTitles();

        // Registers onEvent for TitleListUpdatedEvent; onCleared unregisters it. The empty
        // subscription that follows keeps the result pipeline, and with it pager creation, running
        // for the ViewModel's lifetime.
        EventBus.getDefault().register(this);

        ((ObservableSubscribeProxy<ArchiveItemData>) AutoDispose.<ArchiveItemData>autoDisposable(this).apply(searchResultStream))
                .subscribe();
    }

    /**
     * Called through switchMap for each new pager, so the previous pager's stream is dropped;
     * combineLatest emits only after all three sources have emitted once, then on any change to
     * one of them.
     */
    private ObservableSource<ArchiveItemData> createItemDataStream(PagingDataSource<SearchSourceItem> searchDataSource) {
        return Observable.combineLatest(
                loadingIssuesFlow,
                issueManager.getIssueDownloadStatusFlow(),
                searchDataSource.pageStream,
                (openingIssues, downloadMap, searchResult) -> toArchiveItemData(
                        (Set<OpeningIssue>) openingIssues,
                        (Map) downloadMap,
                        (PagingDataSource.SearchResult) searchResult)
        );
    }

    /**
     * A non-null, non-empty query selects SearchDataSource built from searchable title ids; null
     * or "" selects IssueDataSource built from all selected title ids. Each call resets the
     * refresh timestamp.
     */
    private PagingDataSource<SearchSourceItem> createSearchDataPager(Filters filters) {
        timestampLastRefresh = System.currentTimeMillis();

        PagingDataSource<SearchSourceItem> pager;
        if (filters.query != null && !filters.query.isEmpty()) {
            pager = new SearchDataSource(new SearchDataNetworkApi(PrenlyIssueManager.getInstance()),
                    createSearchQuery(filters));
        } else {
            pager = new IssueDataSource(new IssueDataApiImpl(PrenlyIssueManager.getInstance()),
                    createIssueQuery(filters));
        }

        // Starts loading the first page at once, so the pager's pageStream begins producing
        // results without a UI request.
        pager.loadNext();
        // Stored so that loadNextPage always pages the newest pager, not one that switchMap has
        // already dropped.
        issueDataSource = pager;
        return pager;
    }

    /**
     * Uses every selected title id plus both date bounds; the query text is not part of an issue
     * listing.
     */
    private IssueQuery createIssueQuery(Filters filters) {
        return new IssueQuery(
                filters.titles.getSelectedTitleIds(),
                filters.fromDate.date,
                filters.toDate.date
        );
    }

    private SearchQuery createSearchQuery(Filters filters) {
        return new SearchQuery(
                filters.titles.getSelectedSearchableTitleIds(),
                filters.query,
                filters.fromDate.date,
                filters.toDate.date
        );
    }

    /**
     * Builds one TitleFilter per archive-visible title. The third argument is true when the
     * selection map has no entry for the id or maps it to true. The fourth is false only in
     * searchable-only mode for a title that is not user-searchable.
     */
    private List<TitleFilter> createTitleItems(Map<String, Boolean> selectionMap, boolean showSearchableOnly) {
        List<Title> titles = getTitles();
        List<TitleFilter> items = new ArrayList<>();

        for (Title title : titles) {
            // The selection map is keyed by the title id as a String, so the id is converted with
            // string concatenation.
            Boolean value = selectionMap.get("" + title.getId());

            TitleFilter titleFilter = new TitleFilter(
                    title.getId(),
                    title.getName(),
                    value == null || value,
                    !showSearchableOnly || title.isUserSearchable(),
                    title.isUserSearchable(),
                    TitleFilter.Type.TITLE);
            items.add(titleFilter);
        }
        return items;
    }

    /**
     * Converts the configured earliest date to a LocalDate, or returns NoValue when configuration
     * has not set one.
     */
    private DisplayDate getMinFromDateFromConfiguration() {
        DisplayDate minDate = DisplayDate.NoValue();
        if (archiveDatePickerEarliestDate != null) {
            minDate = DisplayDate.wrap(LocalDate.fromDateFields(archiveDatePickerEarliestDate));
        }
        return minDate;
    }

    /**
     * Keeps only titles visible in the archive, drops duplicates by equals through list.contains,
     * then sorts the result with TitleUtils.
     */
    private List<Title> getTitles() {
        List<Title> list = new ArrayList<>();
        for (Title title : TitleCache.getTitles().values()) {
            if (title.isVisibleInArchive()) {
                if (!list.contains(title)) {
                    list.add(title);
                }
            }
        }

        TitleUtils.sortTitles(list);

        return list;
    }

    public void clearFromDate() {
        Timber.d("Clear from date");
        filterFromDateSubject.onNext(DisplayDate.NoValue());
    }

    public void clearToDate() {
        Timber.d("Clear to date");
        filterToDateSubject.onNext(DisplayDate.NoValue());
    }

    /**
     * Does nothing before the first pager exists.
     */
    public void loadNextPage() {
        Timber.d("Load next page");
        if (issueDataSource != null) {
            issueDataSource.loadNext();
        }
    }

    /**
     * Shows the login message instead of applying the query only when all hold: the query is
     * non-empty, a title list exists with no searchable titles, the user is logged out and the
     * authority has a login. Otherwise the query is applied; "" switches back to the issue
     * listing.
     */
    public void searchQuery(String query) {
        Timber.d("Search for %s", query);
        TitleFilterList titleFilterList = filterTitlesSubject.getValue();

        if (!query.isEmpty() &&
                titleFilterList != null && !titleFilterList.hasSearchableTitles() &&
                !userManager.isLoggedIn() && AuthorityFactory.getAuthority().hasLogin()) {
            showLoginMessageEventSubject.onNext(new ShowLoginMessageEvent());
        } else {
            searchQuerySubject.onNext(query);
        }
    }

    public void setFromDate(final LocalDate selectedDate) {
        // Notify UI
        Timber.d("From date %s", selectedDate);
        // Each set or clear produces a new Filters value and so a new pager, unless
        // distinctUntilChanged finds it equal to the previous one.
        filterFromDateSubject.onNext(DisplayDate.wrap(selectedDate));
    }

    public void setToDate(final LocalDate selectedDate) {
        Timber.d("To date %s", selectedDate);
        filterToDateSubject.onNext(DisplayDate.wrap(selectedDate));
    }

    private static Boolean isNonEmpty(final String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * The selector is shown only for more than one title: a count of 1 gives false, a count of 2
     * gives true.
     */
    private static DisplayFilters toDisplayFilters(Filters filters) {
        boolean showTitleSelector = filters.titles.titleCount() > 1;
        return new DisplayFilters(filters, showTitleSelector);
    }

    /**
     * Ignores the refresh value; it only acts as a trigger in combineLatest.
     */
    private static Filters passFilters(Object refresh, Filters filters) {
        return filters;
    }

    private PublicationPreviewAdapterItem toAdapterItem(Set<OpeningIssue> openingIssues, Map downloadMap, SearchSourceItem item) {
        return itemConverter.sourceToAdapterItem(item, openingIssues, downloadMap);
    }

    /**
     * Result rows come first, then a hits header inserted at index 0 when a total exists, a
     * loading row at the end while loading and a retry row at the end on a last-page error. With 3
     * results, a total of 42 and loading in progress the list is header, 3 items, loading row, 5
     * entries. anyItems is taken before the extra rows, so it reflects results only.
     */
    private ArchiveItemData toArchiveItemData(Set<OpeningIssue> openingIssues, Map downloadMap, PagingDataSource.SearchResult searchResult) {

        List<SearchSourceItem> items = searchResult.getItems();
        boolean anyItems = !items.isEmpty();
        List adapterItems = ArrayUtils.convert(items,
                i -> toAdapterItem(openingIssues, downloadMap, i));


        if (searchResult.isTotalEntriesExists()) {
            Resources resources = SyneniaReaderApplication.getContext().getResources();
            // totalEntries both picks the plural form and fills the format argument, giving the
            // hits count text.
            String title = resources.getQuantityString(R.plurals.x_hits_plural, searchResult.totalEntries, searchResult.totalEntries);
            adapterItems.add(0, new HeaderArchiveItem(title, SEARCH_HITS_ITEM_ID, searchResult.requestId, true));
        }

        if (searchResult.isLoading) {
            adapterItems.add(new LoadingArchiveItem());
        }

        NoInternetCause cause = searchResult.errorLoadingLastPage;
        if (cause != null) {
            adapterItems.add(new RetryArchiveItem(cause, retryTextColor));
        }

        return new ArchiveItemData(adapterItems,
                anyItems,
                searchResult.isLoading, searchResult.isFinished, searchResult.isFailedLoadingLastPage,
                new RequestData(searchResult.requestId, searchResult.totalEntries)
        );
    }

    /**
     * Called for each configuration emission; the values it sets are read on the next
     * updateTitles, titlesClicked or date-picker click.
     */
    private void applyConfiguration(ArchiveConfiguration config) {
        showSearchSubject.onNext(config.isArchiveSearchAvailable());
        isSingleTitleSelection = config.getArchiveTitleSingleSelect();
        archiveDatePickerEarliestDate = config.getArchiveDatePickerEarliestDate();
    }

    /**
     * Re-runs the pipeline with the current filters, which builds a fresh pager and resets
     * timestampLastRefresh.
     */
    private void refreshDataSource() {
        refreshDataSourceStream.onNext(true);
    }

    /**
     * Rebuilds the title list from the filter manager's selection map and the cached titles, in
     * searchable-only mode when the search text is non-empty. The new list enters filtersStream
     * and can start a new pager.
     */
    private void updateTitles() {
        ArchiveFilterTitles archiveData = archiveFilterManager.getArchiveFilterTitles();

        String searchQuery = searchQuerySubject.getValue();
        boolean showSearchableOnly = !searchQuery.isEmpty();
        filterTitlesSubject.onNext(
                new TitleFilterList(
                        archiveData.isAllTitlesSelected(),
                        createTitleItems(archiveData.getArchiveFilterTitles(), showSearchableOnly),
                        isSingleTitleSelection
                ));
    }

    /**
     * Informs the ViewModel that the page data is loaded
     */
    public void pageLoaded() {
        // Runs on every page load, so title changes are picked up even when no refresh is due.
        updateTitles();

        // If too much time since last refresh
        if (Math.abs(System.currentTimeMillis() - timestampLastRefresh) > TIME_BETWEEN_REFRESH) {
            // Math.abs also triggers a refresh when the clock has moved back by more than the
            // interval.
            refreshDataSource();
        }
    }

    public void titlesClicked() {
        String message = searchQuerySubject.getValue();

        // The selector shows only searchable titles while a search query is active, matching the
        // ids used by createSearchQuery.
        boolean showOnlySearchableItems = !message.isEmpty();
        openTitleSelectorSubject.onNext(new OpenTitleSelectorAction(showOnlySearchableItems, isSingleTitleSelection));
    }

    public void fromDateClicked() {
        DisplayDate fromDate = filterFromDateSubject.getValue();
        DisplayDate toDate = filterToDateSubject.getValue();

        // The from picker ranges from the configured earliest date up to the current to date and
        // starts at the current from date.
        OpenDatePickerEvent pickerEvent = new OpenDatePickerEvent(getMinFromDateFromConfiguration(), toDate, fromDate);
        openFromDateSubject.onNext(pickerEvent);
    }

    public void toDateClicked() {
        DisplayDate fromDate = filterFromDateSubject.getValue();
        DisplayDate toDate = filterToDateSubject.getValue();

        DisplayDate minDate;
        // The to picker cannot go below the chosen from date; with no from date, the configured
        // earliest date is the lower bound. It has no upper bound.
        if (DisplayDate.NoValue().equals(fromDate)) {
            minDate = getMinFromDateFromConfiguration();
        } else {
            minDate = fromDate;
        }

        OpenDatePickerEvent pickerEvent = new OpenDatePickerEvent(minDate, DisplayDate.NoValue(), toDate);
        openToDateSubject.onNext(pickerEvent);
    }

    /**
     * Clears both dates and the manager's title filters but keeps the search text. Each onNext
     * emits its own Filters, so several pagers can be built in turn; switchMap keeps only the last
     * one's results.
     */
    public void clearFilterClicked() {
        filterToDateSubject.onNext(DisplayDate.NoValue());
        filterFromDateSubject.onNext(DisplayDate.NoValue());

        archiveFilterManager.resetIssueFilters();

        updateTitles();
    }

    public void deleteItemClicked(RemovableItem item) {
        issueManager.deleteDownloadedIssue(item.getIssueIdentifier());
    }

    public void downloadItemClicked(PublicationPreviewBrowsableItem item) {
        // Only onDownloaded acts: when at least one issue id comes back, a completion message is
        // spoken through TalkbackManager. Progress, start, failure and access denial are ignored.
        issueManager.downloadIssue(item.getIssueIdentifier(), new IssueManager.DownloadIssueCallback() {
            @Override
            public void onDownloadProgress(int percent) {
            }

            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloaded(IssueIdentifier[] ids) {
                if (ids.length > 0) {
                    TalkbackManager.INSTANCE.talkback(SyneniaReaderApplication.getContext().getString(R.string.download_completed));
                }
            }

            @Override
            public void onFail(Throwable e) {
            }

            @Override
            public void onAccessDenied() {
            }
        });
    }

    /**
     * Dispatches each adapter action to its handler; action types not matched here are ignored.
     */
    public void handleAction(PublicationPreviewAdapter.PublicationPreviewActions actions) {
        if (actions instanceof PublicationPreviewAdapter.PublicationPreviewActions.OpenArticle) {
            PublicationPreviewAdapter.PublicationPreviewActions.OpenArticle action = (PublicationPreviewAdapter.PublicationPreviewActions.OpenArticle) actions;
            openArticleClicked(action.getIssueIdentifier(), action.getArticleId());

        } else if (actions instanceof PublicationPreviewAdapter.PublicationPreviewActions.OpenReplicaSpreadAction) {

            PublicationPreviewAdapter.PublicationPreviewActions.OpenReplicaSpreadAction action = (PublicationPreviewAdapter.PublicationPreviewActions.OpenReplicaSpreadAction) actions;
            openReplicaClicked(action.getIssueIdentifier(), action.getPageNo(), action.getSpreadId(), action.getSearchBoxes());

        } else if (actions instanceof PublicationPreviewAdapter.PublicationPreviewActions.OpenIssue) {
            PublicationPreviewAdapter.PublicationPreviewActions.OpenIssue action = (PublicationPreviewAdapter.PublicationPreviewActions.OpenIssue) actions;
            openIssueClicked(action.getItem().getIssueIdentifier());

        } else if (actions instanceof PublicationPreviewAdapter.PublicationPreviewActions.DownloadClickAction) {
            PublicationPreviewAdapter.PublicationPreviewActions.DownloadClickAction action = (PublicationPreviewAdapter.PublicationPreviewActions.DownloadClickAction) actions;
            downloadItemClicked(action.getItem());
        }
    }

    public void openArticleClicked(IssueIdentifier id, int articleId) {
        // Each open call builds an IssueDownloadService request for the issue, with an article id
        // or a replica page and spread where given.
        IssueDownloadService.forIssue(id).setArticleId(articleId).open();
    }

    public void openReplicaClicked(IssueIdentifier id, int pageNo, int spreadId, ReplicaSearchBoxes searchBoxes) {
        IssueDownloadService.forIssue(id).setPage(spreadId, pageNo, searchBoxes).open();
    }

    public void openIssueClicked(IssueIdentifier id) {
        IssueDownloadService.forIssue(id).open();
    }


    /**
     * Public way to rebuild the title filter, the same as a TitleListUpdatedEvent.
     */
    public void notifyTitlesUpdated() {
        updateTitles();
    }

    public void setRetryTextColor(int retryTextColor) {
        this.retryTextColor = retryTextColor;
    }

    @Override
    public void onCleared() {
        super.onCleared();

        // The isRegistered check keeps unregister from running when the ViewModel is not
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus callback for title list changes; it rebuilds the title filter with the current
     * search mode.
     */
    public void onEvent(TitleListUpdatedEvent event) {
        updateTitles();
    }
}
