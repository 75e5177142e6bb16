/*
 * Presents the issues of one or more titles as one list, newest publication date first, and can be
 * pinned to a single issue id. getIssues reloads each title's IssueInfoCache from the database on
 * every call and merges the results. getCurrentIssue uses that merged list to find the newest id,
 * then looks it up per title in the cache. Each instance registers itself on the event bus when
 * constructed and stays registered until unregisterOnEventBus is called. While registered, it
 * turns issue-list updates that touch one of its titles into an IssuesUpdatedEvent. Metadata
 * fetching runs a job on a background thread.
 */
package se.synenia.media.reader.database;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.synenia.media.reader.event.IssueListsUpdatedEvent;
import se.synenia.media.reader.event.IssuesUpdatedEvent;
import se.synenia.media.reader.job.FetchIssueMetaDataJob;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.TwoArgFunction;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.IssueInfo;
import se.synenia.prenly.domain.model.IssueMetaData;

public class IssueComponentDataSource {
    private static final String TAG = "IssueComponentDataSrc";

    /**
     * Never null after construction; an empty list makes every query return no issues.
     */
    protected List<Integer> titleIds;
    /**
     * Null means the current issue is the newest one across all titles.
     */
    private String issueId;

    public IssueComponentDataSource(List<Integer> titleIds) {
        this(titleIds, null);
    }

    public IssueComponentDataSource(List<Integer> titleIds, String issueId) {
        this.titleIds = titleIds;
        if (this.titleIds == null) {
            this.titleIds = new ArrayList<>();
        }
        this.issueId = issueId;
        registerOnEventBus();
    }

    /**
     * Returns the issue at position i of the merged newest-first list, or null once i is at or
     * past the end.
     */
    private IssueInfo getIssue(int i) {
        List<IssueInfo> issues = getIssues(i, 1);
        if (issues.isEmpty()) {
            return null;
        }
        return issues.get(0);
    }

    private void registerOnEventBus() {
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not register on event bus: " + e.getMessage(), e);
        }
    }

    public IssueInfo getCurrentIssue() {
        // The full merged list is only built when no issue id is pinned.
        IssueInfo firstIssue = this.issueId == null ? getIssue(0) : null;
        String str = firstIssue == null ? null : firstIssue.getId();

        // Tries the same issue id under each title in list order and returns the first cached
        // match, as a copy. With titleIds [3, 7] and the newest id belonging to title 7, the
        // lookup under 3 finds nothing and 7 returns the issue.
        for (int titleId : titleIds) {
            String strCurrentIssue = this.issueId;
            if (strCurrentIssue == null) {
                strCurrentIssue = str;
            }

            IssueInfo issue = IssueInfoCache.get(new IssueIdentifier(titleId, strCurrentIssue));
            if (issue != null) {
                return issue;
            }
        }

        return null;
    }

    public List<IssueInfo> getIssues(int from, int amount) {
        ArrayList<IssueInfo> arrayList = new ArrayList<>();

        for (int titleId : titleIds) {
            // Reloading rereads the database for each title on every call, so results follow the
            // latest stored state.
            IssueInfoCache.load(titleId);
            arrayList.addAll(IssueInfoCache.getIssueListCopy(titleId));
        }

        if (arrayList.isEmpty()) {
            return arrayList;
        }

        // Newest publication date first
        Collections.sort(arrayList, (issueInfo, issueInfo2) -> {
            return issueInfo2.getPublicationDate().compareTo(issueInfo.getPublicationDate());
        });

        // When from equals the size, this check passes and subList(size, size) below yields an
        // empty list.
        if (arrayList.size() < from) {
            return new ArrayList();
        }

        // With 5 issues, from = 3 and amount = 4, to is 7, which is clamped to 5, so items 3 and 4
        // are returned.
        int to = from + amount;
        if (to > arrayList.size()) {
            to = arrayList.size();
        }

        // The result is a view backed by the local sorted list, not a separate copy.
        return arrayList.subList(from, to);
    }

    public List<Integer> getTitleIds() {
        return titleIds;
    }

    /**
     * issueInfo must be non-null, because its identifier is read on the calling thread before the
     * background work starts.
     */
    public void loadMetadata(IssueInfo issueInfo, TwoArgFunction<IssueIdentifier, IssueMetaData> on_loaded) {
        IssueIdentifier issueIdentifier = issueInfo.getIdentifier();
        // The job runs synchronously inside the background task, so this method returns at once.
        Dispatch.async.bg(() -> {
            (new FetchIssueMetaDataJob(issueIdentifier, Boolean.valueOf(false), on_loaded)).run();
        });
    }

    /**
     * Reached through the event bus rather than by direct calls. At most one IssuesUpdatedEvent is
     * posted per incoming event, as soon as any of its title ids belongs to this source.
     */
    @SuppressWarnings("unused")
    public synchronized void onEventMainThread(IssueListsUpdatedEvent issueListsUpdatedEvent) {
        Iterator<Integer> iterator = issueListsUpdatedEvent.getTitleIds().iterator();
        while (iterator.hasNext()) {
            if (titleIds.contains(iterator.next())) {
                IssuesUpdatedEvent.post(this, issueListsUpdatedEvent.getIssueIds());
                return;
            }
        }
    }

    /**
     * Failures here are logged and swallowed, so calling it twice or without a registration is
     * harmless.
     */
    public void unregisterOnEventBus() {
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not unregister on event bus: " + e.getMessage(), e);
        }
    }

}
