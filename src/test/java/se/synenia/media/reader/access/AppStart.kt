package se.synenia.media.reader.access

import java.io.File
import kotlinx.serialization.json.Json
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManagerImpl
import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadStorage
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.titlemanager.api.TitleApiImpl
import se.synenia.media.reader.titlemanager.storage.TitleStorage
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory
import se.synenia.prenly.domain.serialization.defaultJson
import se.synenia.storage.model.appconfig.AppConfigurationStorage
import stubs.backend.BackendServer

/**
 * What the app's start has done before a screen offers login or purchase: the title manager is set
 * up and the backend's app configuration is stored on the device.
 */
fun StandInBackend.startApp() {
    TitleManagerImpl.getInstance().setup(TitleStorage(), AutomaticDownloadManagerImpl(AutomaticDownloadStorage()), TitleApiImpl(repository))
    // The configuration is the stub server's own resource. The `!!` fails at once if that resource
    // is missing from the test classpath.
    storeConfiguration(String(BackendServer::class.java.getResourceAsStream("/stubs/data/configuration.json")!!.readBytes()))
}

/** Stores the app configuration and runs with it, as the start does with the one it fetched. */
fun StandInBackend.storeConfiguration(json: String) {
    // The file is written before decoding. LoginTest reads this file back to extend it, so it must
    // hold the latest configuration.
    File(context.filesDir, "app_config.json").writeText(json)
    // Decoding throws on JSON that does not fit AppConfigurationStorage. By then the file has
    // already been replaced.
    ConfigurationRepositoryFactory.getRepo().setConfiguration(Json.defaultJson.decodeFromString(AppConfigurationStorage.serializer(), json))
}
