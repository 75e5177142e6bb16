package se.synenia.storage.model.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The event collector's module (type "prenlytics"): the events it takes (null: all of them) and
 * where and how they are sent.
 */
@Serializable
@SerialName("prenlytics")
data class PrenlyticsStatisticsModule(
    @SerialName("events_to_track") val eventsToTrack: List<String>? = null,
    val config: Config? = null,
) : StatisticsModule {
    /**
     * A getter without a backing field, so it is not serialized; its value comes from
     * StatisticsModuleTypeNew.
     */
    override val type: String
        get() = StatisticsModuleTypeNew.PRENLYTICS.id

    /**
     * None of the four fields has a default, so a config missing any one of them fails to decode.
     */
    @Serializable
    data class Config(
        val url: String,
        @SerialName("api_key") val apiKey: String,
        @SerialName("max_batch_size") val maxBatchSize: Int,
        @SerialName("visit_id_timeout_secs") val visitIdTimeoutSecs: Int,
    )
}
