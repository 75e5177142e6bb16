/*
 * Supplies an optional SSL configuration; the shared disabledProvider always returns null sslData.
 */
package se.synenia.media.reader.base.ssl

import kotlin.jvm.JvmStatic

interface PrenlySSLConfigurationProvider {
    val sslData: PrenlySSLConfiguration?

    companion object {
        // Java can call this as a static getter on the interface.
        @JvmStatic
        val disabledProvider: PrenlySSLConfigurationProvider = object :
            PrenlySSLConfigurationProvider {
            override val sslData: PrenlySSLConfiguration?
                get() = null
        }
    }
}
