/*
 * Manages the set of automatically downloaded title ids, registering or clearing it
 * asynchronously, and holds a stored flag for silent push mobile data use.
 */
package se.synenia.media.reader.automaticdownloadmanager;

import java.util.Set;

import io.reactivex.rxjava3.core.Completable;

public interface AutomaticDownloadManager {
    Set<Integer> getOfflineTitles();

    boolean getSilentPushUseMobileData();

    Completable registerAutomaticDownload(Set<Integer> titlesToDownload);

    void setSilentPushUseMobileData(boolean useMobileData);

    void syncWithPreselected();

    Completable unregisterAutomaticDownload();
}
