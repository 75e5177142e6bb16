/*
 * Serves as both the repository's storage provider and its cache provider. It backs them with
 * plain files under the app's files directory and with values read from Preferences. A download is
 * written as articles first and issue last. The readers treat a missing file as "not stored",
 * giving null or an empty list. Deleting an issue removes its whole folder, bundle included.
 */
package se.synenia.media.reader.utils

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import se.synenia.media.reader.activity.SyneniaReaderApplication
import se.synenia.prenly.domain.model.Article
import se.synenia.prenly.domain.model.Issue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.serialization.defaultJson

/**
 * The app's files. Downloaded issues: one folder per issue under files/issues/<title id>/<issue id>,
 * holding issue.json, articles.json and the issue's bundle. Also the stored app configuration and
 * the custom strings, each in a file of its own.
 */
object StorageUtils : RepositoryStorageUtilsProvider, RepositoryCacheProvider {
    /**
     * The issue folder's files are named by these names; the other two names are files at the top
     * of filesDir.
     */
    private const val ISSUE_FILE = "issue.json"
    private const val ARTICLES_FILE = "articles.json"
    private const val APP_CONFIG_FILE = "app_config.json"
    private const val CUSTOM_STRINGS_FILE = "custom_strings.json"
    /**
     * Built once and reused for every read and write of an articles file.
     */
    private val articlesSerializer = ListSerializer(Article.serializer())

    /**
     * Returns the path only; the folder is not created here.
     */
    @JvmStatic
    fun issueDirectory(id: IssueIdentifier): File = file("issues/${id.titleId}/${id.issueId}")

    @JvmStatic
    fun bundleFile(id: IssueIdentifier): File = File(issueDirectory(id), "bundle")

    @JvmStatic
    fun saveIssue(issue: Issue, articles: List<Article>) {
        // mkdirs also creates the title folder. Its result is ignored, so a failure to create
        // shows up as writeText throwing.
        val directory = issueDirectory(issue.identifier).apply { mkdirs() }
        File(directory, ARTICLES_FILE).writeText(Json.defaultJson.encodeToString(articlesSerializer, articles))
        // The issue file is written last: its presence marks a complete download.
        File(directory, ISSUE_FILE).writeText(Json.defaultJson.encodeToString(Issue.serializer(), issue))
    }

    /** The stored issue, or null when it was never downloaded. */
    @JvmStatic
    fun loadIssueFromDisk(id: IssueIdentifier): Issue? {
        val file = File(issueDirectory(id), ISSUE_FILE)
        // A file that exists but does not decode makes decodeFromString throw rather than return
        // null.
        return if (file.isFile) Json.defaultJson.decodeFromString(Issue.serializer(), file.readText()) else null
    }

    @JvmStatic
    fun getArticlesFromDisk(id: IssueIdentifier): List<Article> {
        val file = File(issueDirectory(id), ARTICLES_FILE)
        // An issue never downloaded, or one whose write stopped before the articles, reads as no
        // articles.
        return if (file.isFile) Json.defaultJson.decodeFromString(articlesSerializer, file.readText()) else emptyList()
    }

    @JvmStatic
    fun deleteIssue(id: IssueIdentifier) {
        val directory = issueDirectory(id)
        // A missing folder is not an error. deleteRecursively may remove part of the tree before
        // it fails, after which the IOException is thrown.
        if (directory.exists() && !directory.deleteRecursively()) {
            throw java.io.IOException("Could not delete $directory")
        }
    }

    /**
     * All names resolve against the application context's filesDir, so this needs the application
     * to exist.
     */
    private fun file(name: String) = File(SyneniaReaderApplication.getContext().filesDir, name)

    /**
     * Null when the file is absent, and also when the path is a directory.
     */
    private fun File.textOrNull(): String? = if (isFile) readText() else null

    override fun readStoredAppConfig(): String? = file(APP_CONFIG_FILE).textOrNull()

    fun saveAppConfig(json: String) {
        file(APP_CONFIG_FILE).writeText(json)
    }

    override fun clearStoredAppConfig() {
        // The result of delete is ignored, so clearing a config that was never stored does
        // nothing.
        file(APP_CONFIG_FILE).delete()
    }

    override fun getNotificationsActivatedByUser(): Boolean = Preferences.notificationsActivatedByUser()

    override val downloadOfflineTitles: List<Int?>
        get() = Preferences.getOfflineTitles()

    override val firebaseInstanceId: String?
        get() = Preferences.getFirebaseInstanceId().ifEmpty { null }

    /**
     * Null until saveCustomContent has written the file once.
     */
    override fun getCustomStrings(): String? = file(CUSTOM_STRINGS_FILE).textOrNull()

    override fun saveCustomContent(content: String) {
        file(CUSTOM_STRINGS_FILE).writeText(content)
    }
}
