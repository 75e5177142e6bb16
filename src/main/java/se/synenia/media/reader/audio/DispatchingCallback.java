/*
 * Wraps one of three static callbacks in an ObjectFunction, chosen by index. The stored target is
 * the first argument and the value passed to invoke is the second.
 */
package se.synenia.media.reader.audio;

import unnamed.ObjectFunction;
import unnamed.QueueItem;

public final class DispatchingCallback implements ObjectFunction {
    public final int index;
    public final Object target;

    public DispatchingCallback(Object target, int i) {
        this.index = i;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.index;
        Object obj2 = this.target;
        // Indexes 0 and 1 need targets of the matching types. Any other index treats target as a
        // String. A mismatched index and target fails with ClassCastException on invoke.
        switch (i) {
            case 0:
                return DefaultExternalAudioDetailsProvider.SuspendedTarget.onContinuationCancelled((DefaultExternalAudioDetailsProvider.SuspendedTarget) obj2, (Throwable) obj);
            case 1:
                return AudioMaxiPlayerView.dispatchQueueItemClicked((AudioMaxiPlayerView) obj2, (Long) obj);
            default:
                return PlayerStateHolder.matchesExternalAudioItem((String) obj2, (QueueItem) obj);
        }
    }
}
