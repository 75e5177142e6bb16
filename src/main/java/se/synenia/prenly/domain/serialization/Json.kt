package se.synenia.prenly.domain.serialization

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

import se.synenia.prenly.domain.model.startpage.StartPagePart
import se.synenia.prenly.domain.model.startpage.StartPagePartEmpty
import se.synenia.prenly.domain.model.startpage.banner.BannerTarget
import se.synenia.prenly.domain.model.startpage.banner.BannerTargetEmpty
import se.synenia.storage.model.appconfig.StatisticsModule
import se.synenia.storage.model.appconfig.UnknownStatisticsModule

/**
 * Returns the same lazily built instance on every access, so all callers share one configuration
 * and serializers module.
 */
val Json.Default.defaultJson: Json get() = domainDefaultJson

/**
 * Shared default JSON config of the domain. Defined once and reused by the
 * `defaultJson` property.
 */
private val domainDefaultJson: Json by lazy {
    // The builder has its own serializersModule property, so the top-level one is qualified.
    // Keys an unknown part or target carries must not fail the payload that falls back to empty.
    Json {
        serializersModule = se.synenia.prenly.domain.serialization.serializersModule
        ignoreUnknownKeys = true
    }
}

/**
 * Falls back to the empty (or unknown) variants when a polymorphic type is unknown.
 */
val serializersModule: SerializersModule by lazy {
    SerializersModule {
        // An unknown or missing type discriminator decodes to the empty variant instead of failing
        // the whole payload.
        polymorphicDefaultDeserializer(BannerTarget::class) { BannerTargetEmpty.serializer() }
        polymorphicDefaultDeserializer(StartPagePart::class) { StartPagePartEmpty.serializer() }
        polymorphicDefaultDeserializer(StatisticsModule::class) { UnknownStatisticsModule.serializer() }
    }
}
