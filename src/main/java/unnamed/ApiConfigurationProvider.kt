/*
 * Holds one API configuration, which ApiClientHolder compares when it decides whether to reuse a
 * client.
 */
package unnamed

import se.synenia.prenlyapi.api.PrenlyApiConfiguration

class ApiConfigurationProvider(@JvmField val configuration: PrenlyApiConfiguration)
