package se.synenia.media.reader.service.issuedownloadservice

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import okhttp3.OkHttpClient
import okhttp3.Request
import se.synenia.media.reader.database.IssueInfoCache
import se.synenia.media.reader.event.AccessDeniedEvent
import se.synenia.media.reader.event.IssueFetchFailedEvent
import se.synenia.media.reader.event.OpenIssueEvent
import se.synenia.media.reader.job.FetchIssueLazyJob
import se.synenia.media.reader.replica.ReplicaSearchBoxes
import se.synenia.media.reader.thread.EventBus
import se.synenia.media.reader.database.TemplateInfoDataSource
import se.synenia.media.reader.utils.IssueInfoUtil
import se.synenia.media.reader.utils.IssueUtil
import se.synenia.media.reader.utils.RepositoryFactory
import se.synenia.media.reader.utils.StorageUtils
import se.synenia.prenly.domain.model.Article
import se.synenia.prenly.domain.model.ArticleInfo
import se.synenia.prenly.domain.model.HttpError
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueInfo
import se.synenia.prenly.domain.model.Media
import se.synenia.prenly.domain.model.ReadingMode
import se.synenia.prenly.domain.model.Repository
import timber.log.Timber

/**
 * Downloads issues for reading offline: the issue, its articles with their documents and the
 * issue's bundle (fetched with the bundle token the server grants) go to StorageUtils, and the
 * issue's stored info is marked downloaded.
 */
object IssueDownloadService {
    /**
     * At most one task per issue; a newer download replaces and cancels the older one.
     */
    private val downloads = ConcurrentHashMap<IssueIdentifier, FutureTask<Unit>>()
    /**
     * Shared by opening, lazy fetching and downloading, so at most two of these run at once and
     * the rest wait.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val client = OkHttpClient()
    /**
     * Starts as an empty set, so value is never null and each subscriber gets the current set at
     * once.
     */
    private val openingIssues = BehaviorSubject.createDefault<Set<OpeningIssue>>(emptySet())

    /** The issues being opened right now. */
    @JvmField
    val issueOpenInProgressFlow: Observable<Set<OpeningIssue>> = openingIssues.hide()

    @JvmStatic
    fun forIssue(issueIdentifier: IssueIdentifier): IssueSpecifier = IssueSpecifier(issueIdentifier)

    /** Stops a running download of the issue; it then reports nothing more. */
    @JvmStatic
    fun cancelJob(issueIdentifier: IssueIdentifier) {
        // cancel(true) interrupts the task; download then sees it cancelled and calls neither
        // onDownloaded nor onFail.
        downloads.remove(issueIdentifier)?.cancel(true)
    }

    /** Fetches the issue for reading (not for offline use) on a background thread. */
    @JvmStatic
    fun fetchIssueLazily(issueIdentifier: IssueIdentifier, callback: FetchIssueLazyJob.Callback) {
        executor.execute(FetchIssueLazyJob(issueIdentifier, callback))
    }

    /**
     * True from start until the task's finally removes it, also while it is only queued.
     */
    @JvmStatic
    fun isDownloadingIssue(issueInfo: IssueInfo): Boolean = downloads.containsKey(issueInfo.identifier)

    /** Told of each replica page media file once it is downloaded. */
    fun interface MediaDownloadedListener {
        fun onMediaDownloaded(media: Media)
    }

    /**
     * Listeners can be added or removed while the media thread is calling them.
     */
    private val mediaListeners = CopyOnWriteArraySet<MediaDownloadedListener>()
    /**
     * Kept so prioritizeReplicaSpread can find an issue's spreads later.
     */
    private val replicaIssues = ConcurrentHashMap<IssueIdentifier, Issue>()
    /**
     * A deque so prioritize can put media at the front; take blocks the media thread while it is
     * empty.
     */
    private val pendingMedia = LinkedBlockingDeque<Pair<IssueIdentifier, Media>>()
    /**
     * Created on first use; one daemon thread, so media downloads run one at a time in queue order
     * and do not keep the process alive.
     */
    private val mediaWorker by lazy {
        Thread({ while (true) pendingMedia.take().let { (id, media) -> downloadMedia(id, media) } }, "replica-media").apply {
            isDaemon = true
            start()
        }
    }

    /** The file a replica page's media is kept in; it exists once the media is downloaded. */
    @JvmStatic
    fun mediaFile(issueIdentifier: IssueIdentifier, media: Media): File = File(StorageUtils.issueDirectory(issueIdentifier), "media/${media.getId()}")

    /** Downloads the media of the issue's replica pages not yet on the device, in page order. */
    @JvmStatic
    fun downloadReplicaMedia(issue: Issue) {
        replicaIssues[issue.identifier] = issue
        // Calling this again before the queue is done queues the same media again; downloadMedia
        // skips a file that already exists.
        issue.replicaSpreads.flatMap { it.pages }.mapNotNull { it.imageMedia }
            .filter { !mediaFile(issue.identifier, it).exists() && !it.url.isNullOrEmpty() }
            .forEach { pendingMedia.add(issue.identifier to it) }
        // Reading the property starts the media thread the first time.
        mediaWorker
    }

    /** Moves the media of the issue's spread, then of the spreads after it, to the front of the downloads. */
    @JvmStatic
    fun prioritizeReplicaSpread(issueIdentifier: IssueIdentifier, spreadIndex: Int) {
        val spreads = replicaIssues[issueIdentifier]?.replicaSpreads ?: return
        // Rotates the spreads. With 5 spreads and index 2, the order is 2, 3, 4, 0, 1, so earlier
        // spreads still come before other queued media.
        val media = (spreads.drop(spreadIndex) + spreads.take(spreadIndex)).flatMap { it.pages }.mapNotNull { it.imageMedia }
        prioritize(issueIdentifier, media.map { it.getId() })
    }

    /** Moves the media with these checksums to the front of the downloads. */
    @JvmStatic
    fun prioritizeIssueMedia(issueIdentifier: IssueIdentifier, checksums: List<String>) = prioritize(issueIdentifier, checksums)

    /**
     * Locked so two calls don't interleave their remove and re-add. Only media still queued moves;
     * media being downloaded is unaffected.
     */
    private fun prioritize(issueIdentifier: IssueIdentifier, ids: List<String>) = synchronized(pendingMedia) {
        // Ordered as in ids. Media not in ids, or of another issue, keeps its place.
        val first = pendingMedia.filter { it.first == issueIdentifier && it.second.getId() in ids }.sortedBy { ids.indexOf(it.second.getId()) }
        pendingMedia.removeAll(first.toSet())
        // Added in reverse so the first of ids ends up at the front. For ids a, b, c: c, then b,
        // then a go first, leaving a, b, c, then the rest.
        first.asReversed().forEach { pendingMedia.addFirst(it) }
    }

    @JvmStatic
    fun addMediaDownloadedListener(listener: MediaDownloadedListener) {
        mediaListeners.add(listener)
    }

    @JvmStatic
    fun removeMediaDownloadedListener(listener: MediaDownloadedListener) {
        mediaListeners.remove(listener)
    }

    // A failed download is dropped; the page is fetched again the next time its issue is opened.
    private fun downloadMedia(issueIdentifier: IssueIdentifier, media: Media) {
        val file = mediaFile(issueIdentifier, media)
        // Already downloaded, or queued more than once.
        if (file.exists()) return
        try {
            client.newCall(Request.Builder().url(media.url!!).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${media.url}")
                file.parentFile?.mkdirs()
                // Written to a side file and renamed, so mediaFile only exists once its content is
                // complete.
                val part = File(file.path + ".part")
                part.outputStream().use { response.body!!.byteStream().copyTo(it) }
                part.renameTo(file)
            }
            // Called on the media thread, not the main thread.
            mediaListeners.forEach { it.onMediaDownloaded(media) }
        } catch (e: IOException) {
            Timber.w(e, "Media ${media.getId()} of $issueIdentifier not downloaded")
        }
    }

    /**
     * Fetches the issue's articles with their documents and stores the templates of its template
     * articles: with the issue, what the article reader reads from the device.
     */
    private fun fetchArticles(repository: Repository, issueIdentifier: IssueIdentifier, issue: Issue, backgroundCall: Boolean): List<Article> {
        val articleIds = issue.articleInfos.mapTo(ArrayList()) { it.id }
        val articles = repository.requestArticleWithDocument(issueIdentifier.issueId!!, articleIds, backgroundCall)
        // Thrown so the caller's own catch or runCatching reports it.
        articles.error?.let { throw it }
        // The templates that render the issue's template articles in the reader.
        val templates = issue.articleInfos.filter { it.pageFormatType == ArticleInfo.PageFormatType.MUSTACHE_TEMPLATE.id }
            .mapNotNull { it.template }.distinct()
        // No template request for an issue without template articles.
        if (templates.isNotEmpty()) {
            // Waits for the first result on the calling background thread.
            val templateInfo = repository.requestTemplateInfo(issueIdentifier, templates.toMutableList(), backgroundCall).blockingFirst()
            templateInfo.error?.let { throw it }
            templateInfo.data?.let { TemplateInfoDataSource.saveTemplateInfoList(it) }
        }
        return articles.data
    }

    /**
     * Called on the download thread, not the main thread.
     */
    abstract class DownloadCallback {
        abstract fun hideProgressBar()
        abstract fun onAccessDenied()
        abstract fun onDownloadProgress(bytesRead: Long, contentLength: Long)
        abstract fun onDownloadStarted()
        abstract fun onDownloaded(issueIdentifiers: Array<IssueIdentifier>)
        abstract fun onFail(throwable: Throwable)
    }

    /** Told when an issue to open is ready (or why it is not); without one, opening posts events. */
    interface Callback {
        fun hideProgressBar()
        fun onAccessDenied()
        fun onDownloadProgress(progress: Long, total: Long)
        fun onDownloadStarted()
        fun onDownloaded(issueInfo: Array<out IssueIdentifier>?)
        fun onFail(e: Throwable?)
        fun onIssueReady(contextIssueIdentifier: IssueIdentifier, issue: Issue, partId: Int, articleId: Int, pageNr: Int)
    }

    fun interface OnIssueReady {
        fun onIssueReady(contextIssueIdentifier: IssueIdentifier, issue: Issue, partId: Int, articleId: Int, pageNr: Int)
    }

    /**
     * Builder for opening an issue; -1 for the article or page means none was given.
     */
    class IssueSpecifier(private val issueIdentifier: IssueIdentifier) {
        private var articleId = -1
        private var pageNr = -1
        private var searchBoxes: ReplicaSearchBoxes? = null
        private var callback: Callback? = null
        private var onReady: OnIssueReady? = null

        /**
         * Starts a separate downloader; article, page and callbacks set on this specifier do not
         * carry over.
         */
        fun with(callback: DownloadCallback): IssueFetcher = IssueFetcher(issueIdentifier, callback)

        fun with(callback: Callback) = apply { this.callback = callback }

        /** Hands the fetched issue to onReady (with its part, article and page) instead of posting OpenIssueEvent. */
        fun with(onReady: OnIssueReady) = apply { this.onReady = onReady }

        /**
         * Opens at the spread's first page, or with page -1 when the list is empty.
         */
        fun setPage(spreadId: Int, pageNumbers: List<Int>) = setPage(spreadId, pageNumbers.firstOrNull() ?: -1, null)

        fun fetch() = open()

        fun setArticleId(articleId: Int) = apply { this.articleId = articleId }

        fun setPage(spreadId: Int, pageNr: Int, searchBoxes: ReplicaSearchBoxes?) = apply {
            this.pageNr = pageNr
            // Without search boxes given, empty ones for this spread and page are used.
            this.searchBoxes = searchBoxes ?: ReplicaSearchBoxes(issueIdentifier.titleId, issueIdentifier.issueId, spreadId, pageNr)
        }

        /**
         * Fetches the issue, marked as opening meanwhile (an issue read as text is stored with its
         * articles for the article reader), and hands it to the callback or posts
         * OpenIssueEvent for the screen to show it; a denied issue asks for access, with opening
         * again as the retry.
         */
        fun open() {
            val opening = OpeningIssue(issueIdentifier, articleId, pageNr)
            // Marked opening before the work is queued, and unmarked in finally even if the fetch
            // throws.
            openingIssues.onNext(openingIssues.value!! + opening)
            executor.execute {
                try {
                    val repository = RepositoryFactory.obtainRepo()
                    val result = repository.requestIssue(issueIdentifier, false)
                    // The article reader reads the issue and its articles from the device; the replica fetches its own.
                    val error = result.error ?: runCatching {
                        if (IssueUtil.getReadingMode(result.data) == ReadingMode.HTML) StorageUtils.saveIssue(result.data, fetchArticles(repository, issueIdentifier, result.data, false))
                    }.exceptionOrNull()
                    // Copied into a local so the null checks below hold.
                    val callback = callback
                    // Checked in order: access denied, other error, then callback, then onReady,
                    // then the event.
                    when {
                        error is HttpError.AccessDeniedError ->
                            callback?.onAccessDenied() ?: EventBus.getDefault().post(AccessDeniedEvent(issueIdentifier, error.message) { open() })
                        error != null -> callback?.onFail(error) ?: EventBus.getDefault().post(IssueFetchFailedEvent(issueIdentifier))
                        callback != null -> callback.onIssueReady(issueIdentifier, result.data, -1, articleId, pageNr)
                        onReady != null -> onReady!!.onIssueReady(issueIdentifier, result.data, -1, articleId, pageNr)
                        else -> EventBus.getDefault().post(OpenIssueEvent(issueIdentifier, result.data, -1, articleId, pageNr, searchBoxes))
                    }
                } finally {
                    openingIssues.onNext(openingIssues.value!! - opening)
                }
            }
        }
    }

    class IssueFetcher(private val issueIdentifier: IssueIdentifier, private val callback: DownloadCallback) {
        /** A download the user asked for. */
        fun manualDownload() = start(backgroundCall = false)

        /** Downloads the issue to the device, as a download the user asked for. */
        fun fetch() = manualDownload()

        /** A download the app started by itself, such as from a push message. */
        fun automaticDownload() = start(backgroundCall = true)

        private fun start(backgroundCall: Boolean) {
            // lateinit lets the task refer to itself. remove(key, task) only removes this task, so
            // a newer download of the same issue that replaced it stays listed.
            lateinit var task: FutureTask<Unit>
            task = FutureTask {
                try {
                    download(backgroundCall, task)
                } finally {
                    downloads.remove(issueIdentifier, task)
                }
            }
            // Listed before it is executed, so its own finally always finds it; a running download
            // of the same issue is cancelled.
            downloads.put(issueIdentifier, task)?.cancel(true)
            executor.execute(task)
        }

        private fun download(backgroundCall: Boolean, task: FutureTask<Unit>) {
            try {
                val repository = RepositoryFactory.obtainRepo()
                val result = repository.requestIssue(issueIdentifier, backgroundCall)
                // When the issue itself can't be fetched, onDownloadStarted is never called.
                result.error?.let { error ->
                    callback.hideProgressBar()
                    if (error is HttpError.AccessDeniedError) callback.onAccessDenied() else callback.onFail(error)
                    return
                }
                val issue = result.data
                callback.onDownloadStarted()
                val articles = fetchArticles(repository, issueIdentifier, issue, backgroundCall)
                val bundle = repository.requestBundleToken(issueIdentifier, null, backgroundCall)
                bundle.error?.let { throw it }
                fetch(bundle.data.url!!, StorageUtils.bundleFile(issueIdentifier), task)
                // Covers a cancel after the last byte. A cancel during the transfer throws instead
                // and ends in the catch.
                if (task.isCancelled) return
                StorageUtils.saveIssue(issue, articles)
                // The cached info when there is one, else built from the fetched issue.
                val issueInfo = IssueInfoCache.get(issueIdentifier) ?: IssueInfo(
                    issue.titleId, issueIdentifier.issueId!!, issue.name, issue.publicationDate, coverImage(issue)
                )
                // Marks both text and media as downloaded.
                IssueInfoUtil.getWriter(issueInfo).setTextDownloaded(true).setMediaDownloaded(true).commit()
                callback.hideProgressBar()
                callback.onDownloaded(arrayOf(issueIdentifier))
            } catch (e: Exception) {
                // A cancelled download reports nothing, including the InterruptedIOException
                // thrown by fetch.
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
                // -1 when the server gives no length; no progress is reported then.
                val length = body.contentLength()
                var read = 0L
                var percent = -1L
                file.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            // Checked before each 16 KiB read, so a cancel stops the transfer
                            // within one buffer.
                            if (task.isCancelled) throw InterruptedIOException("Download cancelled")
                            val count = input.read(buffer)
                            if (count < 0) break
                            output.write(buffer, 0, count)
                            read += count
                            // The first chunk always reports, since percent starts at -1. With
                            // length 1,000,000, 16,384 bytes give 1%, and the next report comes at
                            // 2%. This makes at most 101 reports.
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
