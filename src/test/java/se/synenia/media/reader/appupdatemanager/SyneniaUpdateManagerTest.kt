/*
 * Tests SyneniaUpdateManager's migration over preferences-backed update storage and a fresh
 * ConfigurationRepository, whose configuration cache is then checked for staleness. Whether the
 * app started before is what separates an updated install from a new one.
 */
package se.synenia.media.reader.appupdatemanager

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import se.synenia.media.reader.appupdatemanager.storage.PreferencesAppUpdateManagerStorage
import se.synenia.media.reader.utils.Preferences
import unnamed.ConfigurationRepository
import se.synenia.media.reader.BareApplication

/** Migrating stored data after the app was updated. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class SyneniaUpdateManagerTest {
    private val configuration = ConfigurationRepository()
    private val manager = SyneniaUpdateManager(PreferencesAppUpdateManagerStorage(RuntimeEnvironment.getApplication()), configuration)

    @Test
    fun `an update from before the first migration marks the stored configuration stale, once`() {
        // Records an earlier start, so this run counts as an update and the migration applies.
        Preferences.setAppStartedBefore(true)
        assertTrue(manager.migrateIfNeeded())
        assertTrue(configuration.configurationCache.isConfigurationCacheStale())
        // A second call reports false: once done, the migration does not run again.
        assertFalse(manager.migrateIfNeeded())
    }

    @Test
    fun `a new install has nothing to migrate`() {
        assertFalse(manager.migrateIfNeeded())
        assertFalse(configuration.configurationCache.isConfigurationCacheStale())
    }
}
