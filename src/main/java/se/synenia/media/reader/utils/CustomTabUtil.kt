package se.synenia.media.reader.utils

import se.synenia.media.reader.usermanager.UserManager

/**
 * Every named header carries the same token value; blank names are dropped and duplicate names
 * collapse into one entry.
 */
object CustomTabUtil {
    /**
     * The request headers of a custom tab's page: each header the tab's configuration names carries
     * the signed-in user's token; none are sent while no one is signed in.
     */
    @JvmStatic
    fun createHeaders(userManager: UserManager, extraHttpHeaders: List<String>): Map<String, String> =
        if (!userManager.isLoggedIn()) emptyMap()
        else extraHttpHeaders.filter { it.isNotBlank() }.associateWith { Preferences.getPrenlyToken() }
}
