/*
 * Keeps the issues shown in the replica overview and publishes them as reactive streams, sorted in
 * an issue order supplied by the caller. Two BehaviorSubjects hold the state: one holds the
 * IssueData list, the other the desired order of issue identifiers. Both start empty, so
 * itemStream emits as soon as it is subscribed to and again whenever either subject changes. Each
 * mutator builds a new list from a copy of the stored one and pushes it with onNext.
 * bookmarkStream and getBookmarks both take their distinct bookmarks from the sorted list.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.prenly.domain.model.IssueIdentifier;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class IssueDataManager {

    private final BehaviorSubject<List<IssueData>> itemSubject = BehaviorSubject.createDefault(new ArrayList<>());
    private final BehaviorSubject<List<IssueIdentifier>> issueOrderSubject = BehaviorSubject.createDefault(new ArrayList<>());
    public Observable<List<IssueData>> itemStream;
    public Observable<List<Bookmark>> bookmarkStream;

    public IssueDataManager() {
        itemStream = Observable.combineLatest(
                itemSubject.hide(),
                issueOrderSubject.hide(),
                this::sortData
        );
        bookmarkStream = itemStream.map(this::bookmarksFromItems);
    }

    /**
     * Keeps the stored entry when it is already loaded or belongs to another issue; only an
     * unloaded entry for the same issue is replaced. For example, a stored unloaded A meeting an
     * incoming A yields the incoming one, while a stored loaded A is kept.
     */
    public static IssueData chooseIssueData(IssueData newIssue, IssueData currentValue) {
        if (currentValue.isLoaded() || !currentValue.issueIdentifier.equals(newIssue.issueIdentifier)) {
            return currentValue;
        }
        return newIssue;
    }

    /**
     * Merges the batch one entry at a time, then publishes once, so subscribers get a single
     * emission per call.
     */
    public void updateIssueData(List<IssueData> issuesData) {
        List<IssueData> newData = getData();
        for (IssueData data : issuesData) {
            newData = updateDataIfNew(newData, data);
        }
        itemSubject.onNext(newData);
    }

    public void updateIssueData(IssueData issueData) {
        List<IssueData> newData = updateDataIfNew(getData(), issueData);
        itemSubject.onNext(newData);
    }

    /**
     * Collects each item's bookmark once, in order of first appearance, using Bookmark equality. A
     * null bookmark is kept as a single entry.
     */
    private List<Bookmark> bookmarksFromItems(List<IssueData> items) {
        List<Bookmark> bookmarks = new ArrayList<>();
        for (IssueData issueData : items) {
            for (OverviewItem item : issueData.getOverviewItems()) {
                Bookmark bookmark = item.getBookmark();
                if (!bookmarks.contains(bookmark)) {
                    bookmarks.add(bookmark);
                }
            }
        }
        return bookmarks;
    }

    private boolean containsIssue(IssueIdentifier issueIdentifier) {
        for (IssueData issue : getData()) {
            if (issue.issueIdentifier.equals(issueIdentifier)) {
                return true;
            }
        }
        return false;
    }

    private List<IssueData> getData() {
        return new ArrayList<>(itemSubject.getValue());
    }

    private static OverviewItem applyLoading(int spreadId, boolean isLoading, OverviewItem overviewItem) {
        if (overviewItem instanceof FirstPageItem) {
            FirstPageItem fpi = (FirstPageItem) overviewItem;
            // A spread id of 0 marks every first-page item of the issue, while spread items only
            // match their exact id.
            if (spreadId == fpi.getSpreadId() || spreadId == 0) {
                return fpi.setLoading(isLoading);
            }
        } else if (overviewItem instanceof SpreadItem) {
            SpreadItem spreadItem = (SpreadItem) overviewItem;
            if (spreadId == spreadItem.getSpreadId()) {
                return spreadItem.setLoading(isLoading);
            }
        }
        return overviewItem;
    }

    private static IssueData applyLoadingToIssue(IssueIdentifier identifier, int spreadId, boolean isLoading, IssueData issueData) {
        // Items of other issues are returned untouched.
        if (!issueData.issueIdentifier.equals(identifier)) {
            return issueData;
        }

        return issueData.setSpreads(ArrayUtils.convert(
                issueData.getOverviewItems(),
                item -> applyLoading(spreadId, isLoading, item))
        );
    }

    /**
     * Subtracts the positions in the order list. An issue missing from the list gets index -1 and
     * sorts before all listed issues.
     */
    private static int compareByOrder(List<IssueIdentifier> issueOrder, IssueData a, IssueData b) {
        return issueOrder.indexOf(a.issueIdentifier) - issueOrder.indexOf(b.issueIdentifier);
    }

    private List<IssueData> sortData(List<IssueData> data, List<IssueIdentifier> order) {
        List<IssueData> sorted = new ArrayList<>(data);
        // Collections.sort is stable, so issues with equal positions keep their relative order.
        // Example: order [A, B] and data [B, C, A] give indexes 1, -1 and 0, so the result is C,
        // A, B.
        Collections.sort(sorted, (first, second) -> compareByOrder(order, first, second));
        return new ArrayList<>(sorted);
    }

    private List<IssueData> updateDataIfNew(List<IssueData> data, IssueData issueData) {
        // containsIssue checks the stored list, not the data argument. A known issue is resolved
        // per element through chooseIssueData; a new one is appended at the end.
        if (containsIssue(issueData.issueIdentifier)) {
            data = ArrayUtils.convert(
                    data,
                    currentValue -> IssueDataManager.chooseIssueData(issueData, currentValue));
        } else {
            data.add(issueData);
        }
        return data;
    }

    /**
     * Synchronous counterpart of bookmarkStream: sorts by the current order before collecting.
     */
    public List<Bookmark> getBookmarks() {
        return bookmarksFromItems(sortData(getData(), issueOrderSubject.getValue()));
    }

    /**
     * Returns false both for an unknown issue and for one not yet loaded. Only the first entry
     * with the identifier is checked.
     */
    public boolean isIssueLoaded(IssueIdentifier issueIdentifier) {
        for (IssueData issueData : getData()) {
            if (issueData.issueIdentifier.equals(issueIdentifier)) {
                return issueData.isLoaded();
            }
        }
        return false;
    }

    /**
     * Replaces the whole list without the merge rules of updateIssueData, so loaded entries can be
     * overwritten.
     */
    public void setData(List<IssueData> data) {
        itemSubject.onNext(new ArrayList<>(data));
    }

    /**
     * Rewrites only the matching issue's items. The order subject is untouched, so itemStream
     * re-emits with the same order.
     */
    public void setLoadingIndicator(IssueIdentifier identifier, int spreadId, boolean isLoading) {
        List<IssueData> issueDataList = getData();
        List<IssueData> newIssueDataList = ArrayUtils.convert(
                issueDataList,
                issueData -> applyLoadingToIssue(identifier, spreadId, isLoading, issueData)
        );
        itemSubject.onNext(newIssueDataList);
    }

    public void updateOrder(List<IssueIdentifier> issueOrder) {
        issueOrderSubject.onNext(new ArrayList<>(issueOrder));
    }

    /**
     * Empties the issue list but keeps the issue order.
     */
    public void clear() {
        itemSubject.onNext(new ArrayList<>());
    }
}
