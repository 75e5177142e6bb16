package se.synenia.media.reader.device

import android.content.Context
import java.util.UUID

/** A random id, made once and then kept in the app's preferences. */
class PrenlyDeviceUuidFactory(private val context: Context) : DeviceUuidFactory {
    override val deviceUuid: String
        get() = synchronized(PrenlyDeviceUuidFactory::class) {
            val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            preferences.getString("device_uuid", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_uuid", it).apply() }
        }
}
