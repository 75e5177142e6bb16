package se.synenia.prenlyapi.api

import android.util.Base64

import java.util.HashMap

/**
 * Creates headers for use in all api requests.
 *
 * The headers contain client credentials that tie the request to
 * a specific client.
 */
class ClientHeaderCreator(
    private val deviceUuid: String,
    clientId: String,
    clientSecret: String,
    private val appVersion: String,
) : PrenlyApiServiceFactory.HeaderCreator {

    /**
     * Client credentials joined by `|` and encoded with base64 without line wrapping.
     */
    private val encodedClientCredentials: String by lazy {
        // The pair is encoded as "clientId|clientSecret"; an id containing '|' would make the
        // split point ambiguous for the receiver.
        buildString {
            append(clientId)
            append('|')
            append(clientSecret)
        }
            .toByteArray(Charsets.UTF_8)
            .let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    /**
     * A new map is built on each call, so callers may mutate the result without affecting later
     * requests.
     */
    override fun headers(): MutableMap<String, String> {
        return HashMap<String, String>().apply {
            put(HEADER_CLIENT_AUTHORIZE, encodedClientCredentials)
            put(HEADER_CLIENT_DEVICE_ID, deviceUuid)
            put(HEADER_APP_VERSION, appVersion)
        }
    }

    companion object {

        /**
         * Header names are fixed by the server contract; renaming them breaks client
         * identification.
         */
        const val HEADER_CLIENT_AUTHORIZE = "X-Synenia-Content-Client-Authorize"
        const val HEADER_CLIENT_DEVICE_ID = "X-Synenia-Content-Device-Id"
        const val HEADER_APP_VERSION = "X-Prenly-App-Version"

    }
}
