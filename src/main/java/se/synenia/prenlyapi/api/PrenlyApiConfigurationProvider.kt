package se.synenia.prenlyapi.api

import kotlinx.coroutines.flow.StateFlow as ValueFlow

interface PrenlyApiConfigurationProvider {

    /**
     * A null value means no API configuration is available yet.
     */
    val apiConfigFlow: ValueFlow<PrenlyApiConfiguration?>

}
