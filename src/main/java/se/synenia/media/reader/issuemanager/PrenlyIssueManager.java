/*
 * Tracks, per issue, whether it is downloaded, downloading or absent, and passes issue, metadata,
 * archive, carousel and template requests through to a Repository, many of them blocking until the
 * first result. The download state is one map held in a BehaviorSubject. Each change copies the
 * current map, edits the copy and emits it, so subscribers always get the latest full snapshot.
 * Downloads run through IssueDownloadService, whose callback updates that map and forwards events
 * to the caller, while push-triggered downloads become unique WorkManager jobs. The singleton
 * seeds the map from IssueInfoCache when it is built, and setup must run before any method that
 * uses the repository field.
 */
package se.synenia.media.reader.issuemanager;

import android.content.Context;
import android.util.Log;

import java.util.Objects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.event.IssueManagerDeletedEvent;
import se.synenia.media.reader.issuemanager.query.AccessResponse;
import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.net.DownloadFromPushWorker;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ArrayUtils;
import se.synenia.media.reader.utils.IssueInfoUtil;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd;
import se.synenia.prenly.domain.model.Duration;
import se.synenia.prenly.domain.model.Issue;
import se.synenia.prenly.domain.model.IssueCollectionResult;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.IssueInfo;
import se.synenia.prenly.domain.model.IssueMetaData;
import se.synenia.prenly.domain.model.Repository;
import se.synenia.prenly.domain.model.TemplateInfo;
import se.synenia.prenly.domain.model.archive.ArchiveSearchResult;
import se.synenia.prenly.domain.model.net.DataResult;
import se.synenia.prenly.domain.response.EmptyResponse;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Reached through getInstance; the constructor is private, so the state below is shared by the
 * whole process.
 */
@Deprecated
public class PrenlyIssueManager implements IssueManager {

    private static final String TAG = PrenlyIssueManager.class.getSimpleName();
    /**
     * Created lazily by getInstance.
     */
    private static PrenlyIssueManager instance;
    /**
     * Starts with an empty map so the copy-on-write helpers can copy getValue() before anything
     * has been emitted.
     */
    private final BehaviorSubject<Map<IssueIdentifier, DownloadProgress>> issueDownloadStatusSubject =
            BehaviorSubject.createDefault(new HashMap<IssueIdentifier, DownloadProgress>());
    /**
     * Callers subscribe through this hidden view and cannot push values into the subject.
     */
    private final Observable<Map<IssueIdentifier, DownloadProgress>> issueDownloadStatusFlow = issueDownloadStatusSubject.hide();
    /**
     * Stays null until setup() runs, and every pass-through method that reads it depends on that.
     */
    private Repository repository;

    /**
     * Seeding from IssueInfoCache here means the first subscriber already sees issues stored in
     * earlier sessions.
     */
    private PrenlyIssueManager() {
        syncDownloadedIssues();
    }

    /**
     * Defers a blocking call until subscription and runs it on the io scheduler. An exception is
     * turned into a failure DataResult instead of onError, so a subscriber gets one item and then
     * completion on either path.
     */
    private <K> Observable<DataResult<K>> toObservable(Callable<DataResult<K>> callable) {
        return Observable.<DataResult<K>>create((emitter) -> {
            try {
                emitter.onNext(callable.call());
            } catch (Exception e) {
                emitter.onNext(DataResult.failure(e));
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Marks the issue as in progress at 0%; downloadIssue calls it after the fetcher has been
     * started.
     */
    private void notifyDownloadScheduled(IssueIdentifier issueIdentifier) {
        // Works on a copy so the map handed to subscribers earlier stays unchanged; each of the
        // helpers below follows the same copy, edit and emit pattern.
        Map<IssueIdentifier, DownloadProgress> downloadedProgresses = new HashMap<>(issueDownloadStatusSubject.getValue());
        downloadedProgresses.put(issueIdentifier, DownloadProgress.downloadedStarted(issueIdentifier));
        issueDownloadStatusSubject.onNext(downloadedProgresses);
    }

    /**
     * A failed download is handled like a removal, so the issue drops out of the map and no longer
     * shows as downloading.
     */
    private void registerDownloadFailed(IssueIdentifier issueIdentifier) {
        registerIssueRemoved(issueIdentifier);
    }

    private void registerFinishedDownload(IssueIdentifier issueIdentifier) {
        List<IssueIdentifier> values = new ArrayList<>();
        values.add(issueIdentifier);
        registerFinishedDownload(values);
    }

    /**
     * Marks every listed issue as DOWNLOADED at 100% and emits one snapshot for the whole list.
     */
    private void registerFinishedDownload(List<IssueIdentifier> issueIdentifierList) {
        Map<IssueIdentifier, DownloadProgress> downloadedProgresses = new HashMap<>(issueDownloadStatusSubject.getValue());
        for (IssueIdentifier identifier : issueIdentifierList) {
            downloadedProgresses.put(identifier, DownloadProgress.downloaded(identifier));
        }
        issueDownloadStatusSubject.onNext(downloadedProgresses);
    }

    /**
     * Removing an identifier that is not in the map still emits an unchanged copy.
     */
    private void registerIssueRemoved(IssueIdentifier issueIdentifier) {
        Map<IssueIdentifier, DownloadProgress> downloadedProgresses = new HashMap<>(issueDownloadStatusSubject.getValue());
        downloadedProgresses.remove(issueIdentifier);
        issueDownloadStatusSubject.onNext(downloadedProgresses);
    }

    /**
     * Stores the percentage as given; onDownloadProgress computes it from byte counts.
     */
    private void registerProgress(IssueIdentifier issueIdentifier, int progress) {
        Map<IssueIdentifier, DownloadProgress> downloadedProgresses = new HashMap<>(issueDownloadStatusSubject.getValue());
        downloadedProgresses.put(issueIdentifier, DownloadProgress.downloadedInProgress(issueIdentifier, progress));
        issueDownloadStatusSubject.onNext(downloadedProgresses);
    }

    /**
     * Immutable state of one issue: its identifier, its status and a percentage from 0 to 100.
     */
    public static class DownloadProgress {

        public final IssueIdentifier issueIdentifier;
        public final DownloadStatus downloadStatus;
        public final int progress;

        private DownloadProgress(IssueIdentifier issueIdentifier, DownloadStatus status, int progress) {
            this.issueIdentifier = issueIdentifier;
            // A null status falls back to NOT_DOWNLOADED, so downloadStatus is never null.
            if (status != null) {
                this.downloadStatus = status;
            } else {
                this.downloadStatus = DownloadStatus.NOT_DOWNLOADED;
            }
            this.progress = progress;
        }

        /**
         * A finished download is always stored with progress 100.
         */
        public static DownloadProgress downloaded(IssueIdentifier identifier) {
            return new DownloadProgress(identifier, DownloadStatus.DOWNLOADED, 100);
        }

        public static DownloadProgress downloadedInProgress(IssueIdentifier identifier, int progress) {
            return new DownloadProgress(identifier, DownloadStatus.DOWNLOAD_IN_PROGRESS, progress);
        }

        /**
         * Produces the same value as downloadedStarted, in progress at 0, and the two compare
         * equal.
         */
        public static DownloadProgress downloadedScheduled(IssueIdentifier identifier) {
            return new DownloadProgress(identifier, DownloadStatus.DOWNLOAD_IN_PROGRESS, 0);
        }

        public static DownloadProgress downloadedStarted(IssueIdentifier identifier) {
            return new DownloadProgress(identifier, DownloadStatus.DOWNLOAD_IN_PROGRESS, 0);
        }

        public static DownloadProgress notDownloaded(IssueIdentifier identifier) {
            return new DownloadProgress(identifier, DownloadStatus.NOT_DOWNLOADED, 0);
        }

        /**
         * Value equality over all three fields, so the same issue at 40% and at 41% gives two
         * unequal objects.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DownloadProgress that = (DownloadProgress) o;
            return progress == that.progress
                    && Objects.equals(issueIdentifier, that.issueIdentifier)
                    && downloadStatus == that.downloadStatus;
        }

        @Override
        public int hashCode() {
            return Objects.hash(issueIdentifier, downloadStatus, progress);
        }

    }

    /**
     * Starts a manual download and reports only through the shared status map.
     */
    @Override
    public void downloadIssue(IssueIdentifier issueIdentifier) {
        downloadIssue(issueIdentifier, null);
    }

    @Override
    public Observable<List<IssueInfo>> downloadedIssuesStream() {
        // Entries still in progress or not downloaded are skipped; a DOWNLOADED issue missing from
        // IssueInfoCache is skipped as well.
        return issueDownloadStatusFlow.map((downloadProgressMap) -> {
            List<IssueInfo> downloadedIssues = new ArrayList<>();
            for (Map.Entry<IssueIdentifier, DownloadProgress> progressEntry : downloadProgressMap.entrySet()) {
                IssueInfo issueInfo = IssueInfoCache.get(progressEntry.getKey());
                if (issueInfo != null && progressEntry.getValue().downloadStatus == DownloadStatus.DOWNLOADED) {
                    downloadedIssues.add(issueInfo);
                }
            }
            return downloadedIssues;
        });
    }

    @Override
    public Observable<Map<IssueIdentifier, DownloadProgress>> getIssueDownloadStatusFlow() {
        return issueDownloadStatusFlow;
    }

    /**
     * Uses RepositoryFactory directly rather than the repository field, so it works before setup.
     * Only the first result counts: its error, possibly null, goes into AccessResponse. If the
     * source completes without an item, firstOrError signals NoSuchElementException.
     */
    @Override
    public Single<AccessResponse> hasAccessStream(String issueId) {
        Observable<DataResult<EmptyResponse>> accessResults = RepositoryFactory.INSTANCE.obtainRepo().checkAccess(issueId);
        return accessResults.firstOrError()
                .map((dataResult) -> new AccessResponse(dataResult.error));
    }

    /**
     * Hands out IssueDownloadService's static stream, so the set of issues being opened belongs to
     * that service.
     */
    @Override
    public Observable<Set<OpeningIssue>> issuesOpeningFlow() {
        return IssueDownloadService.issueOpenInProgressFlow;
    }

    /**
     * Merging lets a stored copy reach subscribers before the network result. cache() shares one
     * disk read and one request among all subscribers and replays them to late ones.
     */
    @Override
    public Observable<DataResult<Issue>> loadIssue(IssueIdentifier issueIdentifier) {
        // Only a locally stored issue that actually has data is emitted before the remote result
        return Observable.merge(localLoadFullIssue(issueIdentifier).filter((result) -> result.data != null),
                requestFullIssue(issueIdentifier)).cache();
    }

    @Override
    public Observable<DataResult<Issue>> localLoadFullIssue(IssueIdentifier issueIdentifier) {
        // Articles are attached and pages built from disk before success is reported, so a local
        // issue arrives ready to display.
        Observable<DataResult<Issue>> diskSource = Observable.create((emitter) -> {
            Issue issue = StorageUtils.loadIssueFromDisk(issueIdentifier);
            DataResult<Issue> result;
            if (issue != null) {
                issue.putArticles(StorageUtils.getArticlesFromDisk(issueIdentifier));
                issue.createPages();
                result = DataResult.success(issue);
            } else {
                result = DataResult.failure(new Exception("No issue found"));
            }
            emitter.onNext(result);
            emitter.onComplete();
        });
        // The failure result is dropped here, so a missing local issue gives an empty stream that
        // just completes.
        return diskSource.filter((result) -> result.data != null).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<DataResult<Issue>> requestFullIssue(IssueIdentifier issueIdentifier) {
        // Goes through toObservable, so exceptions from the repository arrive as a failure item on
        // the io scheduler.
        return toObservable(() -> repository.requestIssue(issueIdentifier, false));
    }

    @Override
    public Observable<DataResult<TitleInterstitialAd>> requestInterstitialAds(int titleId) {
        // Plain pass-through; repository must already be set by setup().
        return repository.requestInterstitialAds(titleId);
    }

    @Override
    public Observable<DataResult<IssueMetaData>> requestIssueMetaData(IssueIdentifier issueIdentifier) {
        return repository.requestIssueMetadata(issueIdentifier);
    }

    @Override
    public Observable<DataResult<List<IssueInfo>>> requestLatestIssuesStream(int titleId, int offset) {
        return repository.requestLatestIssues(titleId, offset);
    }

    /**
     * Blocks the caller until the repository emits. The repository takes limit before offset, so
     * the order differs from this method's own parameters.
     */
    @Override
    public DataResult<ArchiveSearchResult> searchArchiveItems(List<Integer> selectedTitles, String query,
                                                              int offset, int limit,
                                                              LocalDate fromDate, LocalDate toDate) {
        return repository.searchArchiveItems(selectedTitles, query, limit, offset, fromDate, toDate).blockingFirst();
    }

    @Override
    public void startDownloadIssueJob(Context appContext, String titleId, String issueId, long sentTime) {
        // Locale.ENGLISH keeps the timestamp format the same whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String date = format.format(new Date());
        String result = "Silent " + date + " Title id: " + titleId + " Issue id: " + issueId;
        // Stores a readable note of the silent push in Preferences before the job is queued.
        Preferences.setPushReceived(result);

        OneTimeWorkRequest downloadJob = createDownloadIssueJob(titleId, issueId, sentTime);
        // The unique work name is the issue id with REPLACE, so a second push for the same issue
        // cancels the pending or running job and queues a fresh one.
        WorkManager.getInstance(appContext).enqueueUniqueWork(issueId, ExistingWorkPolicy.REPLACE,
                Collections.singletonList(downloadJob));
    }

    private OneTimeWorkRequest createDownloadIssueJob(String titleId, String issueId, long sentTime) {
        // The worker gets the title, issue and push time under these three keys.
        Data inputData = new Data.Builder()
                .putString("title_id", titleId)
                .putString("issue_id", issueId)
                .putLong("sent_time", sentTime)
                .build();
        NetworkType networkType;
        // With mobile data allowed, any connection will do; otherwise the job waits for an
        // unmetered network.
        if (Preferences.getSilentPushUseMobileData()) {
            networkType = NetworkType.CONNECTED;
        } else {
            networkType = NetworkType.UNMETERED;
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresStorageNotLow(true)
                .build();
        // A failed download is retried after 30 minutes, then after a linearly growing delay.
        return new OneTimeWorkRequest.Builder(DownloadFromPushWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30L, TimeUnit.MINUTES)
                .build();
    }

    @Override
    public void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback callback) {
        // The two-argument form always starts a manual download.
        downloadIssue(issueIdentifier, callback, false);
    }

    @Override
    public DataResult<ArchiveSearchResult> searchArchiveItems(SearchQuery searchQuery,
                                                              int limit, int offset) {
        // Same blocking search as the other overload, with the title list, text and date range
        // taken from the query object.
        return repository.searchArchiveItems(searchQuery.getEnabledTitles(),
                searchQuery.getQueryText(), limit, offset, searchQuery.getFromDate(), searchQuery.getToDate()).blockingFirst();
    }

    @Override
    public void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback downloadIssueCallback, boolean automatic) {
        // The anonymous callback links the download service to this manager: it updates the status
        // map and forwards each event to the caller's callback when one was given.
        IssueDownloadService.IssueFetcher fetcher = IssueDownloadService.forIssue(issueIdentifier).with(new IssueDownloadService.DownloadCallback() {
            @Override
            public void hideProgressBar() {
            }

            @Override
            public void onAccessDenied() {
                if (downloadIssueCallback != null) {
                    downloadIssueCallback.onAccessDenied();
                }
            }

            @Override
            public void onDownloadProgress(long bytesRead, long contentLength) {
                // The product is taken in long before dividing, e.g. 512 of 2048 bytes gives 51200
                // / 2048 = 25. A contentLength of zero makes the division throw
                // ArithmeticException.
                int percentage = (int) ((bytesRead * 100) / contentLength);
                registerProgress(issueIdentifier, percentage);
                if (downloadIssueCallback != null) {
                    downloadIssueCallback.onDownloadProgress(percentage);
                }
            }

            @Override
            public void onDownloadStarted() {
                if (downloadIssueCallback != null) {
                    downloadIssueCallback.onDownloadStarted();
                }
            }

            @Override
            public void onDownloaded(IssueIdentifier[] issueIds) {
                if (downloadIssueCallback != null) {
                    downloadIssueCallback.onDownloaded(issueIds);
                }
                // One timestamp is shared by every identifier in this batch.
                DateTime downloadedDate = new DateTime();
                for (IssueIdentifier issueIdentifier : issueIds) {
                    registerFinishedDownload(issueIdentifier);
                    IssueInfo cachedIssue = IssueInfoCache.get(issueIdentifier);

                    // Issues missing from IssueInfoCache still count as downloaded in the map, but
                    // no cached info is written for them.
                    if (cachedIssue != null) {
                        IssueInfoUtil.INSTANCE.getWriter(cachedIssue)
                                .setDownloadedDate(downloadedDate)
                                .setAvailableOffline(true)
                                .commit();
                    }
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                // The caller is notified before the entry leaves the map.
                if (downloadIssueCallback != null) {
                    downloadIssueCallback.onFail(throwable);
                }
                registerDownloadFailed(issueIdentifier);
            }
        });
        // The flag only selects which fetcher entry point runs; the callback is the same either
        // way.
        if (automatic) {
            fetcher.automaticDownload();
        } else {
            fetcher.manualDownload();
        }
        // Runs after the fetcher has been started and sets the issue to in progress at 0%.
        notifyDownloadScheduled(issueIdentifier);
    }

    /**
     * Double-checked locking creates one instance, whose constructor syncs from the cache; setup()
     * is a separate step.
     */
    public static PrenlyIssueManager getInstance() {
        if (instance == null) {
            synchronized (PrenlyIssueManager.class) {
                if (instance == null) {
                    instance = new PrenlyIssueManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void deleteDownloadedIssue(IssueIdentifier issueIdentifier) {
        // The issue leaves the status map first, so observers stop listing it even if deletion
        // fails later.
        registerIssueRemoved(issueIdentifier);

        IssueInfo issueInfo = IssueInfoCache.get(issueIdentifier);
        if (issueInfo != null) {
            // Resets the offline, media and text flags and clears the download date in the cached
            // record.
            IssueInfoUtil.INSTANCE.getWriter(issueInfo)
                    .setAvailableOffline(false)
                    .setMediaDownloaded(false)
                    .setTextDownloaded(false)
                    .setDownloadedDate(null)
                    .commit();
        }
        // The running download job is cancelled before files are deleted.
        IssueDownloadService.cancelJob(issueIdentifier);
        // The deleted event is posted only when deleteIssue returns normally. Any exception is
        // logged and swallowed, so callers never see it.
        try {
            StorageUtils.deleteIssue(issueIdentifier);
            EventBus.getDefault().post(new IssueManagerDeletedEvent(issueIdentifier));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean isDownloadingIssue(IssueInfo issueInfo) {
        return IssueDownloadService.isDownloadingIssue(issueInfo);
    }

    /**
     * Blocks on the repository from RepositoryFactory, not the field, so it does not depend on
     * setup().
     */
    @Override
    public DataResult<List<IssueInfo>> requestCarouselIssues(List<Integer> listTitleId,
                                                             int amountDays, int days, boolean publicationDate) {
        return RepositoryFactory.INSTANCE.obtainRepo().requestCarouselIssues(listTitleId, amountDays, days, publicationDate).blockingFirst();
    }

    @Override
    public DataResult<List<IssueInfo>> requestHistoricalIssues(int titleId, int amount, List<Duration> coverage) {
        // The repository takes coverage before amount, the reverse of this method's parameter
        // order.
        return repository.requestHistoricalIssues(titleId, coverage, amount).blockingFirst();
    }

    @Override
    public DataResult<IssueCollectionResult> requestIssueCollection(List<Integer> listTitleId, int count, int offset, LocalDate from, LocalDate to) {
        return repository.requestIssueCollection(listTitleId, count, offset, from, to).blockingFirst();
    }

    @Override
    public DataResult<List<IssueInfo>> requestLatestIssues(int titleId, int numberOfIssues, List<String> issueIds) {
        // A non-empty id list takes priority and numberOfIssues is then ignored; a null or empty
        // list requests the latest numberOfIssues issues.
        if (issueIds != null && !issueIds.isEmpty()) {
            return repository.requestIssues(titleId, issueIds).blockingFirst();
        } else {
            return repository.requestLatestIssues(titleId, numberOfIssues).blockingFirst();
        }
    }

    @Override
    public DataResult<List<TemplateInfo>> requestTemplateInfo(IssueIdentifier issueIdentifier, List<String> template, boolean loadTemplates) {
        // Blocking pass-through that returns the first emitted result.
        return repository.requestTemplateInfo(issueIdentifier, template, loadTemplates).blockingFirst();
    }

    /**
     * Must run before any method that reads the repository field.
     */
    public void setup() {
        repository = RepositoryFactory.INSTANCE.obtainRepo();
    }

    /**
     * Rebuilds the map: in-progress entries are kept, every other entry is dropped, then each
     * issue IssueInfoCache reports as downloaded is set to DOWNLOADED. Example: {A in progress at
     * 40, B downloaded} with the cache listing only C becomes {A at 40, C downloaded}.
     */
    @Override
    public void syncDownloadedIssues() {
        Map<IssueIdentifier, DownloadProgress> downloadProgressMap = issueDownloadStatusSubject.getValue();
        List<IssueIdentifier> downloadedIssuesInDb = ArrayUtils.convert(IssueInfoCache.getDownloadedIssues(), IssueInfo::getIdentifier);
        Map<IssueIdentifier, DownloadProgress> updatedDownloadProgressMap = new HashMap<>();
        for (DownloadProgress progress : downloadProgressMap.values()) {
            // Only DOWNLOAD_IN_PROGRESS has a case, so DOWNLOADED and NOT_DOWNLOADED entries fall
            // through and are left out.
            switch (progress.downloadStatus) {
                case DOWNLOAD_IN_PROGRESS:
                    updatedDownloadProgressMap.put(progress.issueIdentifier, progress);
                    break;
            }
        }
        // Runs after the copy, so a cached download replaces an in-progress entry for the same
        // issue with DOWNLOADED at 100.
        for (IssueIdentifier id : downloadedIssuesInDb) {
            updatedDownloadProgressMap.put(id, DownloadProgress.downloaded(id));
        }
        issueDownloadStatusSubject.onNext(updatedDownloadProgressMap);
    }
}
