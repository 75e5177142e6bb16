package se.synenia.media.reader.service.issuedownloadservice

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import okhttp3.OkHttpClient
import okhttp3.Request
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.event.AccessDeniedEvent
import se.synenia.media.reader.event.IssueFetchFailedEvent
import se.synenia.media.reader.event.OpenIssueEvent
import se.synenia.media.reader.job.FetchIssueLazyJob
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.database.TemplateInfoDataSource
import se.synenia.media.reader.utils.IssueInfoUtil
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.prenly.domain.model.ArticleInfo
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueInfo
import se.synenia.prenly.domain.model.Media

/**
 * Downloads issues for reading offline: the issue, its articles with their documents and the
 * issue's bundle (fetched with the bundle token the server grants) go to StorageUtils, and the
 * issue's stored info is marked downloaded.
 */
object IssueDownloadService {
    private val downloads = ConcurrentHashMap<IssueIdentifier, FutureTask<Unit>>()
    private val executor = Executors.newFixedThreadPool(2)
    private val client = OkHttpClient()
    private val openingIssues = BehaviorSubject.createDefault<Set<OpeningIssue>>(emptySet())

    /** The issues being opened right now. */
    @JvmField
    val issueOpenInProgressFlow: Observable<Set<OpeningIssue>> = openingIssues.hide()

    @JvmStatic
    fun forIssue(issueIdentifier: IssueIdentifier): IssueSpecifier = IssueSpecifier(issueIdentifier)

    /** Stops a running download of the issue; it then reports nothing more. */
    @JvmStatic
    fun cancelJob(issueIdentifier: IssueIdentifier) {
        downloads.remove(issueIdentifier)?.cancel(true)
    }

    /** Fetches the issue for reading (not for offline use) on a background thread. */
    @JvmStatic
    fun fetchIssueLazily(issueIdentifier: IssueIdentifier, callback: FetchIssueLazyJob.Callback) {
        executor.execute(FetchIssueLazyJob(issueIdentifier, callback))
    }

    @JvmStatic
    fun isDownloadingIssue(issueInfo: IssueInfo): Boolean = downloads.containsKey(issueInfo.identifier)

    abstract class DownloadCallback {
        abstract fun hideProgressBar()
        abstract fun onAccessDenied()
        abstract fun onDownloadProgress(bytesRead: Long, contentLength: Long)
        abstract fun onDownloadStarted()
        abstract fun onDownloaded(issueIdentifiers: Array<IssueIdentifier>)
        abstract fun onFail(throwable: Throwable)
    }

    class IssueSpecifier(private val issueIdentifier: IssueIdentifier) {
        private var articleId = -1

        /** Opens the issue at this article. */
        fun setArticleId(articleId: Int) = apply { this.articleId = articleId }

        fun with(callback: DownloadCallback): IssueFetcher = IssueFetcher(issueIdentifier, callback)

        /**
         * Opens the issue for the user: it is fetched (the backend checks access) and handed to the
         * screen that shows issues; a denied issue asks for access, with a retry that opens it again.
         * Until then the issue is in issueOpenInProgressFlow.
         */
        fun open() {
            val opening = OpeningIssue(issueIdentifier, articleId)
            openingIssues.onNext(openingIssues.value!! + opening)
            executor.execute {
                val result = RepositoryFactory.obtainRepo().requestIssue(issueIdentifier, false)
                openingIssues.onNext(openingIssues.value!! - opening)
                val error = result.error
                EventBus.getDefault().post(
                    when (error) {
                        null -> OpenIssueEvent(issueIdentifier, result.data, articleId)
                        is HttpError.AccessDeniedError -> AccessDeniedEvent(issueIdentifier, error.message, Runnable { open() })
                        else -> IssueFetchFailedEvent(issueIdentifier)
                    }
                )
            }
        }
    }

    class IssueFetcher(private val issueIdentifier: IssueIdentifier, private val callback: DownloadCallback) {
        /** A download the user asked for. */
        fun manualDownload() = start(backgroundCall = false)

        /** A download the app started by itself, such as from a push message. */
        fun automaticDownload() = start(backgroundCall = true)

        private fun start(backgroundCall: Boolean) {
            lateinit var task: FutureTask<Unit>
            task = FutureTask {
                try {
                    download(backgroundCall, task)
                } finally {
                    downloads.remove(issueIdentifier, task)
                }
            }
            downloads[issueIdentifier] = task
            executor.execute(task)
        }

        private fun download(backgroundCall: Boolean, task: FutureTask<Unit>) {
            try {
                val repository = RepositoryFactory.obtainRepo()
                val result = repository.requestIssue(issueIdentifier, backgroundCall)
                result.error?.let { error ->
                    callback.hideProgressBar()
                    if (error is HttpError.AccessDeniedError) callback.onAccessDenied() else callback.onFail(error)
                    return
                }
                val issue = result.data
                callback.onDownloadStarted()
                val articleIds = issue.articleInfos.mapTo(ArrayList()) { it.id }
                val articles = repository.requestArticleWithDocument(issueIdentifier.issueId!!, articleIds, backgroundCall)
                articles.error?.let { throw it }
                // The templates that render the issue's template articles in the reader.
                val templates = issue.articleInfos.filter { it.pageFormatType == ArticleInfo.PageFormatType.MUSTACHE_TEMPLATE.id }
                    .mapNotNull { it.template }.distinct()
                if (templates.isNotEmpty()) {
                    repository.requestTemplateInfo(issueIdentifier, templates.toMutableList(), backgroundCall).blockingFirst()
                        .data?.let { TemplateInfoDataSource.saveTemplateInfoList(it) }
                }
                val bundle = repository.requestBundleToken(issueIdentifier, null, backgroundCall)
                bundle.error?.let { throw it }
                fetch(bundle.data.url!!, StorageUtils.bundleFile(issueIdentifier), task)
                if (task.isCancelled) return
                StorageUtils.saveIssue(issue, articles.data)
                val issueInfo = IssueInfoCache.get(issueIdentifier) ?: IssueInfo(
                    issue.titleId, issueIdentifier.issueId, issue.name, issue.publicationDate, coverImage(issue)
                )
                IssueInfoUtil.getWriter(issueInfo).setTextDownloaded(true).setMediaDownloaded(true).commit()
                callback.hideProgressBar()
                callback.onDownloaded(arrayOf(issueIdentifier))
            } catch (e: Exception) {
                if (task.isCancelled) return
                callback.hideProgressBar()
                callback.onFail(e)
            }
        }

        /** Reports the bytes read of the content length at each whole percent, when the length is known. */
        private fun fetch(url: String, file: File, task: FutureTask<Unit>) {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
                val body = response.body!!
                val length = body.contentLength()
                var read = 0L
                var percent = -1L
                file.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            if (task.isCancelled) throw InterruptedIOException("Download cancelled")
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            read += count
                            if (length > 0 && read * 100 / length != percent) {
                                percent = read * 100 / length
                                callback.onDownloadProgress(read, length)
                            }
                        }
                    }
                }
            }
        }

        /** The first page's image, the issue's cover. */
        private fun coverImage(issue: Issue): Media? = issue.replicaSpreads.firstOrNull()?.pages?.firstOrNull()?.imageMedia
    }
}
