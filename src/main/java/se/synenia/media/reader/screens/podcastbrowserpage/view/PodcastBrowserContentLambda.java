/*
 * Wraps one of two no-argument actions as a Function0, both given the same stored Function1
 * callback; the int chosen at construction selects which.
 */
package se.synenia.media.reader.screens.podcastbrowserpage.view;

import unnamed.Function0;
import unnamed.Function1;

public final class PodcastBrowserContentLambda
        implements Function0 {
    // Selects which of the bundled lambdas runs.
    public final int classId;
    public final Function1 callback;

    public PodcastBrowserContentLambda(int n, Function1 function1) {
        this.classId = n;
        this.callback = function1;
    }

    @Override
    public final Object invoke() {
        // Only 0 selects the first action; any other value, negative included, runs the second.
        switch (this.classId) {
            case 0: {
                return PodcastBrowserScreenKt$Content$1$1.backPressedAction(this.callback);
            }
            default: {
                return PodcastBrowserScreenKt$Content$1$2.refreshAction(this.callback);
            }
        }
    }
}
