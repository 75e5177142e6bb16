/*
 * Registered as the singleton PermissionProvider and supplies the Application as its context.
 */
package se.synenia.media.reader.pushmessages

import android.app.Application
import android.content.Context
import org.koin.core.annotation.Singleton

@Singleton(binds = [PermissionProvider::class])
class PrenlyNotificationsPermissionProvider(private val application: Application) : PermissionProvider() {

    override val context: Context
        get() = application

}
