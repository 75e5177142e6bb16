package se.synenia.prenlyapi.api

import unnamed.ValueFlow

interface PrenlyApiConfigurationProvider {

    /**
     * A null value means no API configuration is available yet.
     */
    val apiConfigFlow: ValueFlow<PrenlyApiConfiguration?>

}
