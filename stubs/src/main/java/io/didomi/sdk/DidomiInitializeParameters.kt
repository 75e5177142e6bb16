// Stand-in for the Didomi consent SDK (not served by any registry): the parameters the app passes.
package io.didomi.sdk

/**
 * This stub ignores noticeId; Didomi loads the notice with that id.
 */
data class DidomiInitializeParameters(
    val apiKey: String,
    val localConfigurationPath: String = "didomi_config.json",
    val noticeId: String? = null,
)
