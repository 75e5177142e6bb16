/*
 * Loads pages of issues matching one fixed IssueQuery through IssueDataApi, 30 per page unless
 * another size is given. loadNext in PagingDataSource runs loadPage on the io scheduler and merges
 * each result or error into the page stream.
 */
package se.synenia.media.reader.screens.archive.datasource.issue;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.issuemanager.query.IssueQuery;
import se.synenia.media.reader.screens.archive.datasource.PagingDataSource;
import se.synenia.media.reader.screens.archive.datasource.issue.api.IssueDataApi;
import se.synenia.media.reader.screens.archive.datasource.items.SearchSourceItem;

import unnamed.LoadResult;

public class IssueDataSource extends PagingDataSource<SearchSourceItem> {

    private static final int PAGE_SIZE = 30;

    private final IssueDataApi api;
    private final IssueQuery query;

    public IssueDataSource(IssueDataApi api,
                           IssueQuery query) {
        this(api, query, PAGE_SIZE);
    }

    public IssueDataSource(IssueDataApi api,
                           IssueQuery query, int pageSize) {
        super(pageSize);
        this.query = query;
        this.api = api;
    }

    @Override
    public void loadPage(int startIndex, LoadPageCallback<SearchSourceItem> callback) {
        try {
            // Any throwable from this call or the casts below goes to onError, so the parent
            // records a failed page that the next loadNext retries.
            LoadResult result = api.loadResults(query, startIndex, pageSize);
            Object items = result.items;
            List<SearchSourceItem> list = items != null ? (List<SearchSourceItem>) items : new ArrayList<>();
            Object total = result.total;
            // A null total is reported as 0 rather than TOTAL_ENTRIES_UNKNOWN, so it overwrites
            // any total known from earlier pages.
            callback.onResult(total != null ? ((Integer) total).intValue() : 0, list);
        } catch (Throwable throwable) {
            callback.onError(throwable);
        }
    }

    @Override
    public long requestId() {
        // hashCode is not overridden here or in PagingDataSource, so the id comes from the
        // object's identity and not from the query's content.
        return hashCode();
    }

}
