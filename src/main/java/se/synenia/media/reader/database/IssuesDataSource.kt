/*
 * Singleton over one lazily opened writable database that turns IssueInfo objects into rows of
 * IssuesTable and back. The getters build a selection and go through query, which maps each cursor
 * row with read. createIssue and updateIssue write the column values that values builds.
 * updateIssues merges a server list into the stored rows inside one transaction, matching rows by
 * title id and issue id.
 */
package se.synenia.media.reader.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.joda.time.DateTime
import org.joda.time.LocalDate
import se.synenia.media.reader.database.IssuesTable.Column
import se.synenia.prenly.domain.model.InsertIssue
import se.synenia.prenly.domain.model.IssueIdentifier
import se.synenia.prenly.domain.model.IssueInfo
import se.synenia.prenly.domain.model.Media
import se.synenia.prenly.domain.serialization.defaultJson

/** Reads and writes IssueInfo rows of the issues table in reader.db. */
object IssuesDataSource : RepositoryIssueCacheProvider {
    /**
     * Selection for one row by its primary key. idArgs and getIssue must pass title id first, then
     * issue id.
     */
    private const val BY_ID = "title_id = ? AND issue_id = ?"
    /**
     * Insert issues are stored as a JSON array of InsertIssue, not as nested IssueInfo.
     */
    private val insertsSerializer = ListSerializer(InsertIssue.serializer())
    /**
     * Created on the first database() call and then reused by every method.
     */
    private var helper: DatabaseHelper? = null

    /**
     * Synchronized so that two threads asking at once for the first connection build only one
     * helper.
     */
    @Synchronized
    private fun database(): SQLiteDatabase = (helper ?: DatabaseHelper().also { helper = it }).writableDatabase

    @JvmStatic
    fun getAllIssues(titleId: Int): MutableList<IssueInfo> = query("${Column.TITLE_ID} = ?", titleId.toString())

    /**
     * Flags are stored as 1 or 0, so the argument "1" matches the rows that are available offline.
     */
    @JvmStatic
    fun getAllDownloadedIssues(): MutableList<IssueInfo> = query("${Column.AVAILABLE_OFFLINE} = ?", "1")

    /** Each title's latest issues by publication date, at most count of them, by title id. */
    @JvmStatic
    fun getLatestIssues(count: Int): Map<Int, List<IssueInfo>> =
        query("${Column.TITLE_ID} IS NOT NULL").groupBy { it.titleId }
            .mapValues { (_, issues) -> issues.sortedByDescending { it.publicationDate }.take(count) }

    /**
     * An identifier without an issue id gives null without a query. Otherwise the result is the
     * first matching row, and the primary key allows at most one.
     */
    @JvmStatic
    fun getIssue(id: IssueIdentifier): IssueInfo? =
        id.issueId?.let { query(BY_ID, id.titleId.toString(), it).firstOrNull() }

    @JvmStatic
    fun createIssue(issueInfo: IssueInfo) {
        // CONFLICT_REPLACE overwrites a row with the same title id and issue id, so creating a
        // known issue replaces every column of it.
        database().insertWithOnConflict(IssuesTable.TABLE_NAME, null, values(issueInfo), SQLiteDatabase.CONFLICT_REPLACE)
    }

    @JvmStatic
    fun updateIssue(issueInfo: IssueInfo) {
        // Matches on the issue's own key. Nothing changes when the issue is not stored.
        database().update(IssuesTable.TABLE_NAME, values(issueInfo), BY_ID, idArgs(issueInfo))
    }

    /**
     * Stores issues as the server lists them: new ones are added, known ones get the server's
     * name, date, thumbnail and inserts while keeping what the device knows (downloaded, read).
     * Returns whether any row changed.
     */
    @JvmStatic
    fun updateIssues(titleId: Int, issues: List<IssueInfo>): Boolean {
        // getIssue, createIssue and updateIssue each call database() again. They get this same
        // connection, so they run inside this transaction.
        val database = database()
        var changed = false
        database.beginTransaction()
        try {
            for (issue in issues) {
                val stored = getIssue(issue.identifier)
                if (stored == null) {
                    createIssue(issue)
                    changed = true
                } else {
                    val merged = IssueInfo(stored).apply {
                        name = issue.name
                        publicationDate = issue.publicationDate
                        thumbnail = issue.thumbnail
                        insertIssues = issue.insertIssues
                    }
                    // A merged issue is written and counted only when differs reports a change. A
                    // list with no new or changed issues returns false.
                    if (merged.differs(stored)) {
                        updateIssue(merged)
                        changed = true
                    }
                }
            }
            // Without this call endTransaction rolls back, so an exception on any issue discards
            // every write of the list.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return changed
    }

    /**
     * Same order as BY_ID: title id first, then issue id.
     */
    private fun idArgs(issueInfo: IssueInfo) = arrayOf(issueInfo.titleId.toString(), issueInfo.id)

    /**
     * Reads all columns with no ordering. use closes the cursor even when read throws.
     */
    private fun query(selection: String, vararg args: String): MutableList<IssueInfo> =
        database().query(IssuesTable.TABLE_NAME, null, selection, arrayOf(*args), null, null, null).use { cursor ->
            val issues = ArrayList<IssueInfo>()
            while (cursor.moveToNext()) issues.add(read(cursor))
            issues
        }

    private fun values(issue: IssueInfo) = ContentValues().apply {
        put(Column.TITLE_ID.toString(), issue.titleId)
        put(Column.ISSUE_ID.toString(), issue.id)
        put(Column.NAME.toString(), issue.name)
        // Written as ISO text, which read turns back with LocalDate.parse. A null date stays NULL.
        put(Column.PUBLICATION_DATE.toString(), issue.publicationDate?.toString())
        put(Column.THUMBNAIL.toString(), issue.thumbnail?.let { Json.defaultJson.encodeToString(Media.serializer(), it) })
        // Insert issues are reduced to title id, id, name and thumbnail, and read rebuilds them
        // from these four fields alone.
        val inserts = issue.insertIssues.map { InsertIssue(it.titleId, it.id, it.name, it.thumbnail) }
        put(Column.INSERT_ISSUES.toString(), Json.defaultJson.encodeToString(insertsSerializer, inserts))
        // Booleans are stored as 1 and 0, which flag in read turns back with != 0.
        put(Column.AVAILABLE_OFFLINE.toString(), issue.availableOffline)
        put(Column.MEDIA_DOWNLOADED.toString(), issue.mediaDownloaded)
        put(Column.TEXT_DOWNLOADED.toString(), issue.textDownloaded)
        put(Column.READ.toString(), issue.read)
        // Dates are stored as epoch milliseconds. A null date writes NULL, which date in read
        // turns back into null.
        put(Column.DOWNLOADED_DATE.toString(), issue.downloadedDate?.millis)
        put(Column.LAST_READ_DATE.toString(), issue.lastReadDate?.millis)
    }

    private fun read(cursor: Cursor): IssueInfo {
        // getColumnIndexOrThrow fails at once on a missing column instead of reading index -1.
        fun column(column: Column) = cursor.getColumnIndexOrThrow(column.toString())
        fun text(column: Column) = cursor.getString(column(column))
        fun flag(column: Column) = cursor.getInt(column(column)) != 0
        fun date(column: Column) = column(column).let { if (cursor.isNull(it)) null else DateTime(cursor.getLong(it)) }
        // A NULL inserts column gives an empty list rather than null.
        val inserts = text(Column.INSERT_ISSUES)?.let { Json.defaultJson.decodeFromString(insertsSerializer, it) }.orEmpty()
        return IssueInfo(
            titleId = cursor.getInt(column(Column.TITLE_ID)),
            id = text(Column.ISSUE_ID),
            name = text(Column.NAME),
            publicationDate = text(Column.PUBLICATION_DATE)?.let { LocalDate.parse(it) },
            thumbnail = text(Column.THUMBNAIL)?.let { Json.defaultJson.decodeFromString(Media.serializer(), it) },
            insertIssues = inserts.map { IssueInfo(it.titleId, it.issueId.orEmpty(), it.name, thumbnail = it.thumbnail) },
            availableOffline = flag(Column.AVAILABLE_OFFLINE),
            mediaDownloaded = flag(Column.MEDIA_DOWNLOADED),
            textDownloaded = flag(Column.TEXT_DOWNLOADED),
            read = flag(Column.READ),
            downloadedDate = date(Column.DOWNLOADED_DATE),
            lastReadDate = date(Column.LAST_READ_DATE)
        )
    }
}
