/*
 * Runs one of three callback paths on the stored callback, picking the path by the integer given
 * at construction.
 */
package se.synenia.media.reader.screens.titlepage;

import unnamed.mk2;

public final class TitlePageRunnable implements Runnable {
    public final int callbackType;
    public final mk2 callback;

    public  TitlePageRunnable(int i, mk2 callback) {
        this.callbackType = i;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int i = this.callbackType;
        mk2 callback = this.callback;
        switch (i) {
            case 0:
                TitlePageViewModel$handleIssueAccessDenied$2.invokeRetryCallback(callback);
                return;
            case 1:
                TitlePageViewModel$handleIssueAccessDenied$3.invokeRetryCallback(callback);
                return;
            // Any value other than 0 or 1, negative ones included, goes to
            // TitlePageFragment.invokeCallback.
            default:
                TitlePageFragment.invokeCallback(callback);
                return;
        }
    }
}
