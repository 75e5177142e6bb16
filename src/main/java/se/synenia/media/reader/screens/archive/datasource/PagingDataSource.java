package se.synenia.media.reader.screens.archive.datasource;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.synenia.media.reader.event.net.NoInternetCause;
import se.synenia.media.reader.utils.ConnectivityUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import timber.log.Timber;

/**
 * Data source that loads pages of items and gives a new updated {@link SearchResult} via the {@link PagingDataSource#pageStream}.
 *
 * @param <T> the item type of this DataSource.
 */
public abstract class PagingDataSource<T> {

    private static final String TAG = "PagingDataSource";

    public final int pageSize;

    /**
     * requestId() is abstract and is called here during field initialization, before the subclass
     * constructor has run. Subclass fields are still unset at that point, so an implementation
     * must not depend on them.
     */
    private final BehaviorSubject<SearchResult<T>> pageSubject = BehaviorSubject.createDefault(new SearchResult<>(requestId()));
    public Observable<SearchResult<T>> pageStream = pageSubject.hide();

    public PagingDataSource(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Loads next page. If no previous page are loaded it will load the first page.
     * Otherwise it will either load the successor of the last loaded page, or if the last loaded page had errors while loading, then load the page with errors again.
     */
    public void loadNext() {
        SearchResult<T> currentSearch = pageSubject.getValue();
        // While any page is loading, further calls are ignored. This keeps one request in flight,
        // since the loading page is published before the background task starts.
        if (currentSearch.isLoading) return;
        int pageToLoad = getPageToLoad(currentSearch);
        // With pageSize 30 and page 2 to load, the request starts at item 60.
        int startIndex = pageSize * pageToLoad;
        // The placeholder is published first so that a second loadNext, even one arriving before
        // the task runs, sees isLoading and returns.
        addPage(-1, Page.createLoading(pageToLoad));
        Schedulers.io().scheduleDirect(() -> loadPageWithCallback(startIndex, pageToLoad));
    }

    /**
     * A failed page is retried before anything new is fetched. Otherwise the page count is the
     * next page number, which assumes pages are numbered 0..n-1 with no gaps.
     */
    private int getPageToLoad(SearchResult<T> currentSearch) {
        for (Page<T> page : currentSearch.pages) {
            if (page.failedLoading) return page.pageNr;
        }
        return currentSearch.getSize();
    }

    private void loadPageWithCallback(int startIndex, int pageNr) {
        loadPage(startIndex, new LoadPageCallback<T>() {
            @Override
            public void onError(Throwable throwable) {
                Timber.e(throwable, "Loading page %d failed", pageNr);
                NoInternetCause error = ConnectivityUtils.isConnectedToInternet() ? NoInternetCause.UNREACHABLE_SERVER : NoInternetCause.NO_INTERNET;
                addPage(-1, Page.createFailedLoading(pageNr, error));
            }

            @Override
            public void onResult(int totalEntries, List<T> items) {
                // The page counts as the last one when it returns fewer or more items than
                // pageSize. An exactly full final page is followed by one more request that
                // returns empty.
                addPage(totalEntries,
                        new Page<>(pageNr, items, false, items.size() != pageSize, false, null));
            }
        });
    }

    public abstract long requestId();

    public abstract void loadPage(int startIndex, LoadPageCallback<T> callback);

    /**
     * Called from the background thread on results, and from the caller's thread in loadNext. The
     * read-then-publish is not atomic, so two concurrent calls can drop one update.
     */
    public void addPage(int totalEntries, Page<T> page) {
        SearchResult<T> currentResult = pageSubject.getValue();
        pageSubject.onNext(currentResult.addPage(totalEntries, page));
    }

    /**
     * When using a {@link PagingDataSource}, use this interface as callback for whenever the page is successfully loaded or failed to load.
     *
     * @param <T> the item type
     */
    public interface LoadPageCallback<T> {
        /**
         * Fetching a single page have failed.
         *
         * @param throwable the Throwable that caused the error
         */
        void onError(Throwable throwable);

        /**
         * Fetching a page have succeeded.
         * The page does not need to contain pageSize items to be successful,
         * but it <b>must</b> however be the number of items of the page matching the requested pageSize.
         * If the total number of items are not determined then use {@link SearchResult#TOTAL_ENTRIES_UNKNOWN} as totalEntries
         *
         * @param totalEntries the total entries compute or -1 if unknown.
         * @param items        the page which were fetched
         */
        void onResult(int totalEntries, List<T> items);
    }

    /**
     * Represent the current search and its pages. The Class should be treated as immutable data.
     * New {@link SearchResult} can be created using the {@link SearchResult#SearchResult(long)} or {@link SearchResult#addPage(int, Page)}
     *
     * @param <T> the type of item of this {@link SearchResult}
     */
    public static class SearchResult<T> {

        public static int TOTAL_ENTRIES_UNKNOWN = -1;

        public final boolean isLoading;
        public final boolean isFailedLoadingLastPage;
        public final boolean isFinished;
        public final int totalEntries;
        public final NoInternetCause errorLoadingLastPage;
        public final long requestId;
        private List<Page<T>> pages;

        /**
         * Creating an empty search result with no pages
         *
         * @param requestId the unique id which represents the request. This id <b>must</b> be unique for each unique search.
         */
        public SearchResult(long requestId) {
            this(requestId, TOTAL_ENTRIES_UNKNOWN, new ArrayList<>());
        }

        /**
         * Create a search result for a series of pages.
         *
         * @param requestId the unique id which represents the request. This id <b>must</b> be unique for each unique search.
         * @param pages     the series of pages
         */
        public SearchResult(long requestId, List<Page<T>> pages) {
            this(requestId, TOTAL_ENTRIES_UNKNOWN, pages);
        }

        /**
         * Create a search result for all the pages
         *
         * @param requestId    the unique id which represents the request. This id <b>must</b> be unique for each unique search.
         * @param totalEntries the total entries compute or -1 if unknown.
         * @param pages        the series of pages
         */
        public SearchResult(long requestId, int totalEntries, List<Page<T>> pages) {
            this.totalEntries = totalEntries;
            this.requestId = requestId;
            // The list is copied, so later changes to the caller's list do not affect this result.
            this.pages = new ArrayList<>(pages);
            boolean isLoading = false;
            boolean isFinished = false;
            boolean isFailedLoadingLastPage = false;
            NoInternetCause errorLoadingLastPage = null;
            // The flags aggregate over every page, not only the last one. errorLoadingLastPage
            // holds the error of the highest-numbered failed page, because pages are sorted by
            // number.
            for (Page<T> page : pages) {
                if (page.isLoading) isLoading = true;
                if (page.isLastPage) isFinished = true;
                if (page.errorWhileLoading != null) {
                    isFailedLoadingLastPage = true;
                    errorLoadingLastPage = page.errorWhileLoading;
                }
            }
            this.isLoading = isLoading;
            this.isFinished = isFinished;
            this.isFailedLoadingLastPage = isFailedLoadingLastPage;
            this.errorLoadingLastPage = errorLoadingLastPage;
        }

        private static int comparePagesByNumber(final Page p1, final Page p2) {
            // Subtraction is fine for non-negative page numbers. Values far apart could overflow
            // the int result.
            return p1.pageNr - p2.pageNr;
        }

        /**
         * Create a new SearchResult with the new page added.
         * The new page will either replace an existing page with the same page number, or be added and sorted by the page number.
         *
         * @param newPage      the new page to be added
         * @param totalEntries the total entries compute or -1 if unknown.
         * @return a new SearchResult
         */
        public SearchResult<T> addPage(int totalEntries, Page<T> newPage) {
            List<Page<T>> updatedPages = new ArrayList<>(pages);
            Page<T> pageToRemove = null;
            for (Page<T> page : pages) {
                if (page.pageNr == newPage.pageNr) {
                    pageToRemove = page;
                    break;
                }
            }
            // At most one page per page number is kept. A loading placeholder is replaced by its
            // result or failure for the same number.
            if (pageToRemove != null) updatedPages.remove(pageToRemove);
            updatedPages.add(newPage);

            Collections.sort(updatedPages, (p1, p2) -> comparePagesByNumber(p1, p2));
            // requestId is carried over unchanged, so every result in one search shares an id.
            return new SearchResult<T>(requestId,
                    totalEntries == TOTAL_ENTRIES_UNKNOWN ? this.totalEntries : totalEntries, updatedPages);
        }

        /**
         * Map and convert all items to new items in each page
         *
         * @param converter the method that maps the extracted items
         * @param <E>       the type of the items after conversion
         * @return a new SearchResult with all items transformed using the supplied converter
         */
        public <E> SearchResult<E> mapItems(ItemConverter<T, E> converter) {
            List<Page<E>> updatedPages = new ArrayList<>();
            for (Page<T> page : pages) {
                updatedPages.add(page.map(converter));
            }
            return new SearchResult<>(requestId, totalEntries, updatedPages);
        }

        /**
         * Tells if this SearchResult are equals but any other object.
         *
         * @param o the object to be compared to
         * @return true if equals, otherwise false
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SearchResult<?> that = (SearchResult<?>) o;
            // requestId and errorLoadingLastPage are left out, so results from different searches
            // with identical pages compare equal.
            return isFinished == that.isFinished &&
                    isLoading == that.isLoading &&
                    isFailedLoadingLastPage == that.isFailedLoadingLastPage &&
                    totalEntries == that.totalEntries &&
                    Objects.equals(pages, that.pages);
        }

        /**
         * Extract the items from all pages
         *
         * @return a list with all items
         */
        public List<T> getItems() {
            List<T> items = new ArrayList<>();
            for (Page<T> page : pages) {
                items.addAll(page.items);
            }
            return items;
        }

        /**
         * The total count of items from all pages.
         *
         * @return the item count
         */
        public int getItemsSize() {
            int count = 0;
            for (Page<T> page : pages) {
                count += page.items.size();
            }
            return count;
        }

        /**
         * The number of loaded pages (indicating that next page can be loaded)
         *
         * @return the number of loaded pages.
         */
        public int getSize() {
            return pages.size();
        }

        @Override
        public int hashCode() {
            return Objects.hash(pages, isFinished, isLoading, isFailedLoadingLastPage, totalEntries);
        }

        @Override
        public String toString() {
            return "SearchResult{" +
                    "pages=" + pages +
                    ", isFinished=" + isFinished +
                    ", isLoading=" + isLoading +
                    ", isFailedLoadingLastPage=" + isFailedLoadingLastPage +
                    ", totalEntries=" + totalEntries +
                    '}';
        }

        public boolean isTotalEntriesExists() {
            return TOTAL_ENTRIES_UNKNOWN != totalEntries;
        }
    }

    /**
     * A {@link Page} can either be loaded successfully, or it is loading, or it failed to load (for example if no internet connection)
     *
     * @param <T> the item type of the page
     */
    public static class Page<T> {
        public final int pageNr;
        public final boolean isLastPage;
        public final boolean isLoading;
        public final boolean failedLoading;
        private final List<T> items;
        private final NoInternetCause errorWhileLoading;

        public Page(int pageNr, List<T> items, boolean isLoading, boolean isLastPage, boolean failedLoading, NoInternetCause about) {
            this.pageNr = pageNr;
            this.items = items;
            this.isLastPage = isLastPage;
            this.isLoading = isLoading;
            this.failedLoading = failedLoading;
            this.errorWhileLoading = about;
        }

        public static <T> Page<T> createFailedLoading(int pageNr, NoInternetCause error) {
            // The empty list means a failed page adds nothing to getItems or getItemsSize.
            return new Page<T>(pageNr, new ArrayList<T>(), false /*not loading*/, false /*no last page*/, true /*failed*/, error);
        }

        public static <T> Page<T> createLoading(int pageNr) {
            return new Page<T>(pageNr, new ArrayList<T>(), true /*loading*/, false /*no last page*/, false /*not failed*/, null);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Page<?> page = (Page<?>) o;
            // errorWhileLoading is not compared, so two failed pages with different causes are
            // equal.
            return pageNr == page.pageNr &&
                    isLastPage == page.isLastPage &&
                    isLoading == page.isLoading &&
                    failedLoading == page.failedLoading &&
                    Objects.equals(items, page.items);
        }

        public NoInternetCause getErrorWhileLoading() {
            return errorWhileLoading;
        }

        /**
         * @return a copy of the items
         */
        public List<T> getItems() {
            return new ArrayList<>(items);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pageNr, isLastPage, isLoading, failedLoading, items);
        }

        /**
         * Iterate the items and transform each one using the {@link ItemConverter}.
         *
         * @param converter the conversion method to be used for each item
         * @param <E>       the new item type
         * @return a new Page with the new transformed items.
         */
        public <E> Page<E> map(ItemConverter<T, E> converter) {
            List<E> newItems = new ArrayList<>();
            for (T item : items) {
                newItems.add(converter.map(item));
            }
            return new Page<>(pageNr, newItems, isLoading, isLastPage, failedLoading, errorWhileLoading);
        }

        @Override
        public String toString() {
            return "Page{" +
                    "pageNr=" + pageNr +
                    ", isLastPage=" + isLastPage +
                    ", isLoading=" + isLoading +
                    ", failedLoading=" + failedLoading +
                    ", items=" + items +
                    '}';
        }
    }

    /**
     * Actions for mapping one item to a new item.
     *
     * @param <E> the input item type
     * @param <T> the output item type
     */
    public interface ItemConverter<E, T> {
        /**
         * Map or convert a single item to a new item.
         *
         * @param t the item to be converted
         * @return the converted item
         */
        T map(E t);
    }
}
