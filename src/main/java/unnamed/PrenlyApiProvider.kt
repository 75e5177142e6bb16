/*
 * Builds the API configuration once, at construction, by delegating every ClientConfiguration
 * member to the given client configuration with no context token info, then builds the REST API
 * from that value. Both are exposed as StateFlows whose mutable side is kept nowhere, so they keep
 * their first values.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import se.synenia.prenlyapi.api.ContextTokenInfo
import se.synenia.prenlyapi.api.PrenlyApiConfiguration
import se.synenia.prenlyapi.api.PrenlyApiConfigurationProvider
import se.synenia.prenlyapi.api.PrenlyRestApiImpl
import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider

/** The API configuration made from the client configuration, and the REST API built on it. */
class PrenlyApiProvider(
    clientConfiguration: ClientConfiguration,
    contextTokenStorage: ContextTokenStorageProvider,
) : PrenlyApiConfigurationProvider {

    override val apiConfigFlow: StateFlow<PrenlyApiConfiguration> = MutableStateFlow(
        object : PrenlyApiConfiguration, ClientConfiguration by clientConfiguration {
            override val contextTokenInfo: ContextTokenInfo? = null
        }
    )

    /**
     * This must stay below apiConfigFlow: initializers run in declaration order, and this one
     * reads apiConfigFlow.value.
     */
    val restApi: StateFlow<PrenlyRestApiImpl> =
        MutableStateFlow(PrenlyRestApiImpl.getInstance(apiConfigFlow.value, contextTokenStorage))
}
