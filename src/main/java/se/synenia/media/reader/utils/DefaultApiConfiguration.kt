package se.synenia.media.reader.utils

import android.content.Context
import se.synenia.media.reader.R
import se.synenia.media.reader.device.PrenlyDeviceUuidFactory
import unnamed.ClientConfiguration
import unnamed.SettingsStore

/**
 * The app's API client configuration. The base URL is the setting `api_base_url`
 * (res/values/config.xml); the Java system property `reader.apiBaseUrl` overrides it. The user
 * token and the device id are kept in the app's preferences.
 */
class DefaultApiConfiguration(private val context: Context, private val settings: SettingsStore) : ClientConfiguration {
    /**
     * Read anew on each access; the file is named after the package and private to the app.
     */
    private val preferences get() = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    override fun getBaseRestUrl(): String =
        System.getProperty("reader.apiBaseUrl") ?: context.getString(R.string.api_base_url)

    /**
     * Built from the REST URL, so the system property override moves this URL too.
     */
    override fun getBaseJsonRpcUrl(): String = baseRestUrl + "/api/native-reader/jsonrpc"

    /**
     * Empty while no token is stored.
     */
    override fun getAuthorizationToken(): String = preferences.getString("token", "")!!

    override fun getClientId(): String = settings.clientId

    override fun getClientSecret(): String = settings.clientSecret

    override fun getVersionName(): String = settings.versionName

    /**
     * A new factory on each call.
     */
    override fun getDeviceUuidString(): String = PrenlyDeviceUuidFactory(context).deviceUuid
}
