package se.synenia.media.reader.database

import android.database.sqlite.SQLiteDatabase

/** Table of the stored IssueInfo rows, one per (title id, issue id). */
object IssuesTable {
    const val TABLE_NAME = "issues"

    /**
     * toString is the SQL column name, so a Column goes straight into SQL and into ContentValues
     * keys. Renaming one changes the schema.
     */
    enum class Column(private val columnName: String) {
        TITLE_ID("title_id"),
        ISSUE_ID("issue_id"),
        NAME("name"),
        PUBLICATION_DATE("publication_date"),
        THUMBNAIL("thumbnail"),
        INSERT_ISSUES("insert_issues"),
        AVAILABLE_OFFLINE("available_offline"),
        MEDIA_DOWNLOADED("media_downloaded"),
        TEXT_DOWNLOADED("text_downloaded"),
        READ("read"),
        DOWNLOADED_DATE("downloaded_date"),
        LAST_READ_DATE("last_read_date");

        override fun toString(): String = columnName
    }

    @JvmStatic
    fun onCreate(database: SQLiteDatabase) {
        // Dates are ISO text (publication) or epoch milliseconds; thumbnail and inserts are JSON.
        database.execSQL(
            "CREATE TABLE $TABLE_NAME (" +
                "${Column.TITLE_ID} INTEGER NOT NULL, ${Column.ISSUE_ID} TEXT NOT NULL, " +
                "${Column.NAME} TEXT, ${Column.PUBLICATION_DATE} TEXT, ${Column.THUMBNAIL} TEXT, " +
                "${Column.INSERT_ISSUES} TEXT, ${Column.AVAILABLE_OFFLINE} INTEGER NOT NULL DEFAULT 0, " +
                "${Column.MEDIA_DOWNLOADED} INTEGER NOT NULL DEFAULT 0, " +
                "${Column.TEXT_DOWNLOADED} INTEGER NOT NULL DEFAULT 0, ${Column.READ} INTEGER NOT NULL DEFAULT 0, " +
                "${Column.DOWNLOADED_DATE} INTEGER, ${Column.LAST_READ_DATE} INTEGER, " +
                "PRIMARY KEY (${Column.TITLE_ID}, ${Column.ISSUE_ID}))"
        )
    }

    /** The table of an older schema is rebuilt; its rows are fetched again from the server. */
    @JvmStatic
    fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops every row, downloaded and read flags included, whatever
        // oldVersion is.
        database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(database)
    }
}
