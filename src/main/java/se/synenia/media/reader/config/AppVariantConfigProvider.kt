/*
 * Exposes a SettingsStore, injected lazily from Koin, through one global object.
 */
package se.synenia.media.reader.config

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import unnamed.SettingsStore

object AppVariantConfigProvider : KoinComponent {
    val config: SettingsStore by inject()
}
