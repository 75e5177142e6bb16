/*
 * Keeps the set of automatically downloaded title ids in storage and announces changes.
 * Registering and unregistering each build a Completable that writes storage on the IO scheduler,
 * posts a NotificationStatusChangedEvent and then sends a repository report. Failures in that
 * chain are logged and swallowed. syncWithPreselected instead runs at once, replacing the stored
 * titles with those the title cache marks as preselected whenever the two sets differ.
 */
package se.synenia.media.reader.automaticdownloadmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.synenia.media.reader.automaticdownloadmanager.storage.AutomaticDownloadStorage;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.event.NotificationStatusChangedEvent;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.RepositoryFactory;
import se.synenia.prenly.domain.model.Title;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

public class AutomaticDownloadManagerImpl implements AutomaticDownloadManager {
    /**
     * Sole holder of the title list and the mobile data flag; this class keeps no copy, so every
     * read goes back to storage.
     */
    private final AutomaticDownloadStorage storage;

    public AutomaticDownloadManagerImpl(AutomaticDownloadStorage storage) {
        this.storage = storage;
    }

    @Override
    public Completable registerAutomaticDownload(final Set<Integer> titleIds) {
        return setupAutomaticDownload(titleIds);
    }

    @Override
    public Completable unregisterAutomaticDownload() {
        // Clear the titles on the IO scheduler, then notify listeners and send a report
        Action clearTitles = this::clearDownloadOfflineTitles;
        Action postDisabled = AutomaticDownloadManagerImpl::postAutomaticDownloadDisabled;
        // Steps run in order and stop at the first failure, so a failed clear skips both the event
        // and the report. sendReport is called when the chain is built, not when it is subscribed.
        Completable chain = Completable.fromAction(clearTitles).subscribeOn(Schedulers.io())
                .andThen(Completable.fromAction(postDisabled))
                .andThen(RepositoryFactory.INSTANCE.obtainRepo().sendReport());
        // Failures are logged and then turned into completion, so subscribers never receive an
        // error.
        return chain.doOnError(AutomaticDownloadManagerImpl::reportUnregisterFailure).onErrorComplete();
    }


    private void clearDownloadOfflineTitles() {
        storage.setDownloadOfflineTitles(new ArrayList<Integer>());
    }



    private static void reportSetupFailure(Throwable throwable) {
        Timber.w(throwable, "Registering automatic download failed");
    }

    private static void reportUnregisterFailure(Throwable ignored) {
        Timber.w(ignored, "Unregistering automatic download failed");
    }

    private Set<Integer> getPreselectedOfflineTitles() {
        Set<Integer> preselectedTitles = new HashSet<>();

        // A null cache is treated as empty, giving an empty preselected set.
        Map<Integer, Title> titles = TitleCache.getTitles();
        if(titles == null) {
            titles = new HashMap<>();
        }
        for(Title title : titles.values()) {
            if(title.getPreselectedInAutomaticDownloads()) {
                preselectedTitles.add(title.getId());
            }
        }
        return preselectedTitles;
    }

    private static void postAutomaticDownloadEnabled() throws Throwable {
        EventBus.getDefault().post(new NotificationStatusChangedEvent(true, true));
    }

    private static void postAutomaticDownloadDisabled() throws Throwable {
        EventBus.getDefault().post(new NotificationStatusChangedEvent(false, true));
    }

    /**
     * Storage takes a list, so the set is copied; the list order follows HashSet iteration and
     * carries no meaning.
     */
    private void setDownloadOfflineTitles(Set<Integer> titleIds) {
        storage.setDownloadOfflineTitles(new ArrayList<Integer>(titleIds));
    }

    @Override
    public Set<Integer> getOfflineTitles() {
        // Returns a fresh copy, so callers can change it without touching storage; duplicate ids
        // in the stored list collapse.
        if (storage.hasDownloadOfflineTitles()) {
              return new HashSet<Integer>(storage.getOfflineTitles());
        }
        return new HashSet<>();
    }

    @Override
    public boolean getSilentPushUseMobileData() {
        return storage.getSilentPushUseMobileData();
    }

    @Override
    public void setSilentPushUseMobileData(boolean enabled) {
        storage.setSilentPushUseMobileData(enabled);
    }

    @Override
    public void syncWithPreselected() {
        Set<Integer> preselected = getPreselectedOfflineTitles();
        Set<Integer> currentlyAutomaticallyDownloading = new HashSet<>(storage.getOfflineTitles());
        // Set equality ignores order and duplicates. Preselected {3, 7} against stored [7, 3, 3]
        // matches and nothing is written. Against stored [3] it differs, and {3, 7} is written.
        if(preselected.equals(currentlyAutomaticallyDownloading)) {
            return;
        }

        setDownloadOfflineTitles(preselected);
    }

    private Completable setupAutomaticDownload(final Set<Integer> titlesToDownload) {
        // Store the titles on the IO scheduler, then notify listeners and send a report
        Action storeTitles = () -> setDownloadOfflineTitles(titlesToDownload);
        Action postEnabled = AutomaticDownloadManagerImpl::postAutomaticDownloadEnabled;
        // Mirrors unregister. titlesToDownload is copied only when the chain runs, so changes to
        // the caller's set made before subscription are stored. Errors are logged and completed in
        // the same way.
        Completable chain = Completable.fromAction(storeTitles).subscribeOn(Schedulers.io())
                .andThen(Completable.fromAction(postEnabled))
                .andThen(RepositoryFactory.INSTANCE.obtainRepo().sendReport());
        return chain.doOnError(AutomaticDownloadManagerImpl::reportSetupFailure).onErrorComplete();
    }
}
