/*
 * Keeps an in-memory copy of each title's issue rows, with one instance per title id held in a
 * static SparseArray behind a read-write lock. getCache builds and loads an instance from
 * IssuesDataSource on first use. Per-instance methods synchronize on that instance. Single-issue
 * getters return new IssueInfo copies, while list getters return new lists that hold the cached
 * objects themselves. Single updates write through: the cached entry changes and the database row
 * is created or updated, then a sticky IssueUpdatedEvent is posted if a subscriber exists. Bulk
 * updates write to the database first and then reload the affected titles.
 */
package se.synenia.media.reader.database;

import android.util.Log;
import android.util.SparseArray;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.joda.time.LocalDate;

import se.synenia.media.reader.event.IssueUpdatedEvent;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.IssueInfoUtil;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.IssueInfo;

/**
 * Cache for all issue database entries for a specific title id.
 */
public class IssueInfoCache {
    private static final String TAG = IssueInfoCache.class.getSimpleName();

    /**
     * Set once in the constructor and used by load to pick which rows to read.
     */
    private Integer titleId;
    /**
     * load replaces this list as a whole, and doUpdate appends to it or edits entries in place.
     */
    private List<IssueInfo> issueList;

    /**
     * Static cache data
     */
    private static final SparseArray<IssueInfoCache> cacheTable = new SparseArray<>();
    /**
     * Guards only the title-to-cache table, not the contents of each cache.
     */
    private static ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    public interface IssueCallback {
        void onIssue(IssueInfo issue);
    }

    private IssueInfoCache(Integer titleId) {
        this.issueList = new ArrayList<>();
        this.titleId = titleId;
    }

    /**
     * The instance lock is held while every callback runs.
     */
    private synchronized void forEachIssue(IssueCallback callback) {
        for (IssueInfo issue : issueList) {
            callback.onIssue(issue);
        }
    }

    private synchronized IssueInfo get(int i) {
        if (i >= 0 && i < issueList.size()) {
            return issueList.get(i);
        }
        return null;
    }

    /**
     * Objects.equals lets a null issueId match an entry whose id is null. The first match in list
     * order wins.
     */
    private synchronized IssueInfo getByIssueId(String issueId) {
        for (IssueInfo n : this.issueList) {
            if (Objects.equals(issueId, n.getIdentifier().getIssueId())) {
                return n;
            }
        }
        return null;
    }

    /**
     * localDate must be non-null, since equals is called on it. Only the first issue with that
     * date is returned.
     */
    private synchronized IssueInfo getByPublicationDate(LocalDate localDate) {
        for (IssueInfo n : this.issueList) {
            if (localDate.equals(n.getPublicationDate())) {
                return n;
            }
        }
        return null;
    }

    /**
     * Building and loading a missing cache happens outside both locks, and the instance is put
     * into the table only after it has loaded.
     */
    public static IssueInfoCache getCache(int titleId) {
        IssueInfoCache cache;

        try {
            rwLock.readLock().lock();
            cache = cacheTable.get(titleId);
        } finally {
            rwLock.readLock().unlock();
        }

        if (cache == null) {
            cache = new IssueInfoCache(titleId);
            cache.load();

            try {
                rwLock.writeLock().lock();
                cacheTable.put(titleId, cache);
            } finally {
                rwLock.writeLock().unlock();
            }
        }

        return cache;
    }

    /**
     * Reads the database directly, without going through any cache.
     */
    public static List<IssueInfo> getDownloadedIssues() {
        return IssuesDataSource.getAllDownloadedIssues();
    }

    /**
     * Keeps only issues marked available offline, in title order and then in each title's cached
     * order.
     */
    public static List<IssueInfo> getDownloadedIssues(List<Integer> list) {
        ArrayList arrayList = new ArrayList();
        for (IssueInfo issue : getTitleIssues(list)) {
            if (issue.isAvailableOffline()) {
                arrayList.add(issue);
            }
        }
        return arrayList;
    }

    /**
     * The result is a copy, so changing it leaves the cache untouched until it is passed to
     * update.
     */
    public static IssueInfo get(IssueIdentifier issueIdentifier) {
        if (issueIdentifier == null) {
            return null;
        }

        IssueInfoCache cache = getCache(issueIdentifier.getTitleId());
        if (cache == null) {
            return null;
        }

        IssueInfo byIssueId = cache.getByIssueId(issueIdentifier.getIssueId());
        if (byIssueId == null) {
            return null;
        }

        return new IssueInfo(byIssueId);
    }

    public static IssueInfo get(int titleId, int i) {
        // An index outside the list makes get(i) return null, and then no issue is returned.
        IssueInfo issue = getCache(titleId).get(i);
        return issue == null ? null : new IssueInfo(issue);
    }

    /**
     * The list is new, but its elements are the cached IssueInfo objects.
     */
    private List<IssueInfo> issueListCopy() {
        ArrayList arrayList = new ArrayList();
        getIssues(arrayList);
        return arrayList;
    }

    public static List<IssueInfo> getIssueListCopy(Integer num) {
        IssueInfoCache cache = getCache(num);
        if (cache == null) {
            return new ArrayList<>();
        } else {
            return cache.issueListCopy();
        }
    }

    /**
     * Appends to the given list instead of replacing its contents; a null list is ignored.
     */
    private synchronized void getIssues(List<IssueInfo> list) {
        if (list == null) {
            return;
        }
        list.addAll(this.issueList);
    }

    /**
     * Appends to list2 from the current cache contents without reloading.
     */
    public static void getIssues(List<Integer> list, List<IssueInfo> list2) {
        for (Integer num : list) {
            getCache(num).getIssues(list2);
        }
    }

    /**
     * Adds at most one issue per title to list2, namely the first with that exact date.
     */
    public static void getIssuesByPublicationDate(List<Integer> list, LocalDate localDate, List<IssueInfo> list2) {
        IssueInfo byPublicationDate;
        for (Integer num : list) {
            IssueInfoCache cache = getCache(num);
            if (cache != null && (byPublicationDate = cache.getByPublicationDate(localDate)) != null) {
                list2.add(byPublicationDate);
            }
        }
    }

    /**
     * Each title is reloaded from the database first. Dates are deduplicated through the set and
     * then sorted oldest first. If title 1 has days d2 and d1 and title 2 has d2, with d1 before
     * d2, the result is [d1, d2].
     */
    public static LocalDate[] getSortedPublicationDateList(List<Integer> list) {
        HashSet hashSet = new HashSet();
        for (Integer num : list) {
            IssueInfoCache cache = getCache(num).load();
            if (cache.isEmpty()) {
                Log.w(TAG, "IssueInfoCache(title = $titleId): Empty issue list!");
            }
            cache.forEachIssue(issue -> addPublicationDate(hashSet, issue));
        }
        LocalDate[] localDateArr = (LocalDate[]) hashSet.toArray(new LocalDate[0]);
        Arrays.sort(localDateArr);
        return localDateArr;
    }

    public static List<IssueInfo> getTitleIssues(List<Integer> list) {
        ArrayList arrayList = new ArrayList();
        for (Integer num : list) {
            getCache(num).getIssues(arrayList);
        }
        return arrayList;
    }

    /**
     * Reloads titles that are already cached and builds and loads the others. Using a set means
     * each title is reloaded once.
     */
    private void syncCacheWithDatabase(Set<Integer> set) {
        for (final Integer num : set) {
            IssueInfoCache issueInfoCache = cacheTable.get(num);
            if (issueInfoCache != null) {
                issueInfoCache.load();
            } else {
                getCache(num);
            }
        }
    }

    /**
     * Never returns null: a missing issue yields a writer wrapping null, unlike getWriterOrNull.
     */
    public static IssueInfoWriter getWriter(IssueIdentifier issueIdentifier) {
        IssueInfo issueInfo = get(issueIdentifier);
        if (issueInfo == null) {
            return new IssueInfoWriter(null);
        } else {
            return IssueInfoUtil.INSTANCE.getWriter(issueInfo);
        }
    }

    public static IssueInfoWriter getWriterOrNull(IssueIdentifier issueIdentifier) {
        IssueInfo issueInfo = get(issueIdentifier);
        if (issueInfo == null) {
            return null;
        }
        return IssueInfoUtil.INSTANCE.getWriter(issueInfo);
    }

    public synchronized boolean isEmpty() {
        return issueList.isEmpty();
    }

    public static boolean isEmpty(int titleId) {
        return getCache(titleId).isEmpty();
    }

    /**
     * Replaces the cached list with a fresh read from the database and returns this instance so
     * calls can chain.
     */
    public synchronized IssueInfoCache load() {
        issueList = IssuesDataSource.getAllIssues(titleId);
        return this;
    }

    public static IssueInfoCache load(int titleId) {
        return getCache(titleId).load();
    }

    public synchronized int size() {
        return issueList.size();
    }

    public static int size(int titleId) {
        return getCache(titleId).size();
    }

    /**
     * Compares the cached entry with the stored row. If either is missing, a missing cached entry
     * is appended by reference, so the caller's object becomes the cached one, or else its fields
     * are copied in; then the row is created if absent or updated if present. If both exist, the
     * write happens only when contents differ or the caller passed the cached object itself.
     */
    private synchronized void doUpdate(IssueInfo issueInfo) {
        if (issueInfo == null) {
            return;
        }

        IssueIdentifier issueIdentifier = issueInfo.getIdentifier();
        IssueInfo byIssueId = getByIssueId(issueIdentifier.getIssueId());
        IssueInfo issue = IssuesDataSource.getIssue(issueIdentifier);
        if (byIssueId == null || issue == null) {
            if (byIssueId == null) {
                issueList.add(issueInfo);
            } else {
                byIssueId.set(issueInfo);
            }

            if (issue == null) {
                IssuesDataSource.createIssue(issueInfo);
            } else {
                IssuesDataSource.updateIssue(issueInfo);
            }

            return;
        }

        // A copy obtained from get with unchanged contents matches neither branch's write
        // condition, so nothing is written.
        if (byIssueId.differs(issueInfo)) {
            byIssueId.set(issueInfo);
        } else if (byIssueId != issueInfo) {
            return;
        }

        IssuesDataSource.updateIssue(byIssueId);
    }

    /**
     * Writes to the database first and reloads caches only on success. Every title that appears in
     * the list is reloaded, even titles other than this one. An empty list reloads nothing.
     */
    private boolean doUpdate(List<IssueInfo> list) {
        boolean updateIssues = IssuesDataSource.updateIssues(titleId, list);
        if (updateIssues) {
            syncCacheWithDatabase(new HashSet(ArrayUtils.convert(list,
                    issueInfo -> issueInfo.getIdentifier().getTitleId())));
        }

        return updateIssues;
    }

    public static boolean update(int titleId, List<IssueInfo> issues) {
        return getCache(titleId).doUpdate(issues);
    }

    public static void update(IssueInfo issueInfo) {
        update(issueInfo, IssueUpdatedEvent.Action.UPDATED, true);
    }

    /**
     * A null issue is ignored. The event is posted only after the cache and database are updated,
     * and it is sticky, so a later subscriber still receives the most recent one. Nothing is
     * posted when no subscriber exists at that moment.
     */
    public static void update(IssueInfo newIssueInfo, IssueUpdatedEvent.Action action, boolean issueChanged) {
        if (newIssueInfo == null) {
            return;
        }
        getCache(newIssueInfo.getIdentifier().getTitleId()).doUpdate(newIssueInfo);
        if (EventBus.getDefault().hasSubscriberForEvent(IssueUpdatedEvent.class)) {
            EventBus.getDefault().postSticky(new IssueUpdatedEvent(newIssueInfo.getIdentifier(), action, issueChanged));
        }
    }

    private static void addPublicationDate(Set<LocalDate> set, IssueInfo issueInfo) {
        set.add(issueInfo.getPublicationDate());
    }
}
