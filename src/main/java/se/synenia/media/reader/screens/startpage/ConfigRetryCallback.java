/*
 * Retry action run against the start page activity: it forces an app config fetch through
 * StartPageFragment.fetchAppConfigForced.
 */
package se.synenia.media.reader.screens.startpage;

import se.synenia.media.reader.activity.StartPageActivity;

public final class ConfigRetryCallback implements StartPageFragment.ActivityVoidCallback {
    @Override public final void run(StartPageActivity activity) {
        StartPageFragment.fetchAppConfigForced(activity);
    }
}
