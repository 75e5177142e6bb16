/*
 * Opens the app's SQLite database through SQLiteOpenHelper, using the application context and one
 * fixed schema version. When the file is first created, the issues table and the template-info
 * table each build their own schema. When the stored version differs, both old and new versions go
 * to each table's upgrade code, and then the old interstitial ads table is removed.
 */
package se.synenia.media.reader.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import se.synenia.media.reader.activity.SyneniaReaderApplication;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "reader.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion when an existing file is next opened.
     */
    private static final int DATABASE_VERSION = 38;

    public DatabaseHelper() {
        this(DATABASE_NAME);
    }

    /**
     * A different db_name opens a separate file that gets the same schema and version handling.
     */
    public DatabaseHelper(String db_name) {
        super(SyneniaReaderApplication.getContext(), db_name, null, DATABASE_VERSION);
    }

    @Override
    public void finalize() {
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        IssuesTable.onCreate(database);
        TemplateInfoTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        IssuesTable.onUpgrade(database, oldVersion, newVersion);
        TemplateInfoTable.onUpgrade(database, oldVersion, newVersion);
        // Runs after the table upgrades, so it does not depend on them.
        migrateInterstitialAdsTable(database, oldVersion, newVersion);
    }

    /**
     * Drops the interstitial ads table when upgrading from a version before 38.
     */
    private void migrateInterstitialAdsTable(final SQLiteDatabase database,
                                             final int oldVersion,
                                             final int newVersion) {
        if (oldVersion < 38) {
            database.execSQL("DROP TABLE IF EXISTS title_interstitial_ads");
        }
    }
}
