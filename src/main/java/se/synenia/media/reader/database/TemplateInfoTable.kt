/*
 * Creates the template table keyed by title id and name. On any version change it drops and
 * recreates the table, so every stored template is lost.
 */
package se.synenia.media.reader.database

import android.database.sqlite.SQLiteDatabase

/** Table of the titles' article templates (TemplateInfo), one per (title id, name). */
object TemplateInfoTable {
    const val TABLE_NAME = "template_info"
    const val COLUMN_TITLE_ID = "title_id"
    const val COLUMN_NAME = "name"
    const val COLUMN_TEMPLATE = "template"

    @JvmStatic
    fun onCreate(database: SQLiteDatabase) {
        // The composite key is what lets CONFLICT_REPLACE in TemplateInfoDataSource replace a
        // template with the same title and name.
        database.execSQL(
            "CREATE TABLE $TABLE_NAME ($COLUMN_TITLE_ID INTEGER NOT NULL, $COLUMN_NAME TEXT NOT NULL, " +
                "$COLUMN_TEMPLATE TEXT, PRIMARY KEY ($COLUMN_TITLE_ID, $COLUMN_NAME))"
        )
    }

    @JvmStatic
    fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        database.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(database)
    }
}
