/*
 * Declares the issue operations the app calls, with no logic of its own. Results come in two
 * shapes. The Observable and Single methods deliver to a subscriber later. The methods returning a
 * DataResult hand back the outcome when they return, so the caller waits for it. Downloads are
 * started through downloadIssue or startDownloadIssueJob and followed through
 * DownloadIssueCallback or the status and downloaded-issue streams.
 */
package se.synenia.media.reader.issuemanager;

import android.content.Context;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDate;

import se.synenia.media.reader.issuemanager.query.AccessResponse;
import se.synenia.media.reader.issuemanager.query.SearchQuery;
import se.synenia.media.reader.service.issuedownloadservice.OpeningIssue;
import se.synenia.prenly.domain.advertising.model.TitleInterstitialAd;
import se.synenia.prenly.domain.model.Duration;
import se.synenia.prenly.domain.model.Issue;
import se.synenia.prenly.domain.model.IssueCollectionResult;
import se.synenia.prenly.domain.model.IssueIdentifier;
import se.synenia.prenly.domain.model.IssueInfo;
import se.synenia.prenly.domain.model.IssueMetaData;
import se.synenia.prenly.domain.model.TemplateInfo;
import se.synenia.prenly.domain.model.archive.ArchiveSearchResult;
import se.synenia.prenly.domain.model.net.DataResult;

/** Issues: lists and content from the server, downloads kept on the device, archive search, access. */
public interface IssueManager {

    /**
     * The three states an issue's download can be in.
     */
    enum DownloadStatus { NOT_DOWNLOADED, DOWNLOAD_IN_PROGRESS, DOWNLOADED }

    /**
     * Reports the stages of one downloadIssue call; callers of the overloads without a callback
     * hear nothing through it.
     */
    interface DownloadIssueCallback {
        void onAccessDenied();

        /**
         * percent is the share downloaded so far.
         */
        void onDownloadProgress(int percent);

        void onDownloadStarted();

        void onDownloaded(IssueIdentifier[] issueIds);

        void onFail(Throwable throwable);
    }

    void downloadIssue(IssueIdentifier issueIdentifier);

    void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback callback);

    void downloadIssue(IssueIdentifier issueIdentifier, DownloadIssueCallback callback, boolean automatic);

    void startDownloadIssueJob(Context appContext, String titleId, String issueId, long sentTime);

    void deleteDownloadedIssue(IssueIdentifier issueIdentifier);

    /**
     * Takes the issue's info, where the other download methods take an identifier.
     */
    boolean isDownloadingIssue(IssueInfo issueInfo);

    void syncDownloadedIssues();

    Observable<List<IssueInfo>> downloadedIssuesStream();

    /**
     * Keyed by issue identifier; each value is that issue's download progress.
     */
    Observable<Map<IssueIdentifier, PrenlyIssueManager.DownloadProgress>> getIssueDownloadStatusFlow();

    Observable<Set<OpeningIssue>> issuesOpeningFlow();

    /**
     * Following AccessResponse, access is granted when the emitted response's error is null.
     */
    Single<AccessResponse> hasAccessStream(String issueId);

    Observable<DataResult<Issue>> loadIssue(IssueIdentifier issueIdentifier);

    Observable<DataResult<Issue>> localLoadFullIssue(IssueIdentifier issueIdentifier);

    Observable<DataResult<Issue>> requestFullIssue(IssueIdentifier issueIdentifier);

    Observable<DataResult<TitleInterstitialAd>> requestInterstitialAds(int titleId);

    Observable<DataResult<IssueMetaData>> requestIssueMetaData(IssueIdentifier issueIdentifier);

    Observable<DataResult<List<IssueInfo>>> requestLatestIssuesStream(int titleId, int offset);

    DataResult<List<IssueInfo>> requestLatestIssues(int titleId, int numberOfIssues, List<String> issueIds);

    DataResult<List<IssueInfo>> requestCarouselIssues(List<Integer> listTitleId, int amountDays, int days, boolean publicationDate);

    DataResult<List<IssueInfo>> requestHistoricalIssues(int titleId, int amount, List<Duration> coverage);

    DataResult<IssueCollectionResult> requestIssueCollection(List<Integer> listTitleId, int count, int offset, LocalDate from, LocalDate to);

    DataResult<List<TemplateInfo>> requestTemplateInfo(IssueIdentifier issueIdentifier, List<String> template, boolean loadTemplates);

    /**
     * Mind the argument order: this overload takes offset before limit, while the SearchQuery
     * overload below takes limit before offset. Moving a call between them needs the two swapped.
     */
    DataResult<ArchiveSearchResult> searchArchiveItems(List<Integer> selectedTitles, String query, int offset, int limit,
                                                       LocalDate fromDate, LocalDate toDate);

    DataResult<ArchiveSearchResult> searchArchiveItems(SearchQuery searchQuery, int limit, int offset);
}
