/*
 * Binder interface that reports media session changes, one callback per kind: metadata and
 * playback state, queue, modes, volume, extras and session teardown.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.ParcelableVolumeInfo;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.ArrayList;

public interface MediaControllerCallback extends IInterface {
    void onExtrasChanged(Bundle bundle);

    /**
     * Only five of the callbacks declare RemoteException; the other four cannot throw it as a
     * checked exception.
     */
    void onMetadataChanged(MediaMetadataCompat mediaMetadataCompat) throws RemoteException;

    void onPlaybackStateChanged(PlaybackStateCompat playbackStateCompat) throws RemoteException;

    void onQueueChanged(ArrayList list) throws RemoteException;

    void onQueueTitleChanged(CharSequence charSequence);

    void onRepeatModeChanged(int i) throws RemoteException;

    void onSessionDestroyed() throws RemoteException;

    void onShuffleModeChanged(int i);

    void onVolumeInfoChanged(ParcelableVolumeInfo parcelableVolumeInfo);
}
