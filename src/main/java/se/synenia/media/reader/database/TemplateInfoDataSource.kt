/*
 * Stores and loads TemplateInfo rows of TemplateInfoTable. Each call opens a fresh DatabaseHelper,
 * and use closes it when the call ends. Loading returns the name and template of every row for one
 * title. Saving writes each template as a separate insert, with no shared transaction.
 */
package se.synenia.media.reader.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import se.synenia.media.reader.database.TemplateInfoTable.COLUMN_NAME
import se.synenia.media.reader.database.TemplateInfoTable.COLUMN_TEMPLATE
import se.synenia.media.reader.database.TemplateInfoTable.COLUMN_TITLE_ID
import se.synenia.prenly.domain.model.TemplateInfo

/** Reads and writes the titles' article templates in reader.db. */
object TemplateInfoDataSource {
    /**
     * Columns 0 and 1 follow the projection, name then template. The sequence ends after the last
     * row, so a title without templates gives an empty list.
     */
    @JvmStatic
    fun getTemplateInfoList(titleId: Int): List<TemplateInfo> = DatabaseHelper().use { helper ->
        helper.readableDatabase.query(
            TemplateInfoTable.TABLE_NAME, arrayOf(COLUMN_NAME, COLUMN_TEMPLATE), "$COLUMN_TITLE_ID = ?",
            arrayOf(titleId.toString()), null, null, null,
        ).use { cursor ->
            generateSequence { if (cursor.moveToNext()) TemplateInfo(titleId, cursor.getString(0), cursor.getString(1)) else null }.toList()
        }
    }

    /** Stores templates, replacing those of the same title and name. */
    @JvmStatic
    fun saveTemplateInfoList(templates: List<TemplateInfo>) = DatabaseHelper().use { helper ->
        templates.forEach {
            helper.writableDatabase.insertWithOnConflict(
                TemplateInfoTable.TABLE_NAME, null,
                ContentValues().apply {
                    put(COLUMN_TITLE_ID, it.titleId)
                    put(COLUMN_NAME, it.name)
                    put(COLUMN_TEMPLATE, it.template)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }
}
