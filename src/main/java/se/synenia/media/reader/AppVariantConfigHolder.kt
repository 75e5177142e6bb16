package se.synenia.media.reader

import se.synenia.media.reader.config.AppVariantConfigProvider
import unnamed.SettingsStore

/** The app variant's settings (the flavour config) as a static field for Java callers. */
object AppVariantConfigHolder {
    @JvmField
    val appVariantConfig: SettingsStore = AppVariantConfigProvider.config
}
