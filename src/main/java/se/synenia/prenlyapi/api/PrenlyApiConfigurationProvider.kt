/*
 * Exposes the current API configuration as a state flow, which is null until one is set.
 */
package se.synenia.prenlyapi.api

import kotlinx.coroutines.flow.StateFlow

interface PrenlyApiConfigurationProvider {

    val apiConfigFlow: StateFlow<PrenlyApiConfiguration?>

}
