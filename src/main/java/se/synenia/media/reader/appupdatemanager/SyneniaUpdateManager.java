/*
 * Runs one-time data migrations and tracks them with a stored migration version. migrateIfNeeded
 * returns true only when it ran a migration, which here means marking the cached configuration as
 * stale for existing installs below version 1.
 */
package se.synenia.media.reader.appupdatemanager;

import se.synenia.media.reader.appupdatemanager.storage.AppUpdateManagerStorage;

import unnamed.AppLog;
import unnamed.ConfigurationRepository;

public class SyneniaUpdateManager implements AppUpdateManager {

    private static final String TAG = "AppUpdater";
    public static final int APP_MIGRATION_VERSION = 1;
    private final AppUpdateManagerStorage storage;
    private final ConfigurationRepository configurationRepository;

    public SyneniaUpdateManager(AppUpdateManagerStorage storage, ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
        this.storage = storage;
    }

    @Override
    public boolean migrateIfNeeded() {
        int preMigrationVersion = storage.getAppMigrationVersion();
        // The new version is saved before the decision. A migrating run therefore records 1, and
        // later calls return false. A fresh install also stores 1 without migrating.
        storage.setAppMigrationVersion(APP_MIGRATION_VERSION);
        boolean migrationNeeded = !storage.isNewInstall() && preMigrationVersion < APP_MIGRATION_VERSION;

        if(!migrationNeeded) {
            return false;
        }

        // Versions before the first migration: mark the cached configuration as stale
        if (preMigrationVersion < 1) {
            configurationRepository.configurationCache.setConfigurationCacheAsStale();
            AppLog.logWarning(new Object[0]);
        }
        return true;
    }
}
