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

import unnamed.ActionCompletable;
import unnamed.AppLog;
import unnamed.CompletableAction;
import unnamed.CompletableChain;
import unnamed.CompletableWithCallback;
import unnamed.SchedulerProvider;
import unnamed.ThrowingRunnable;

public class AutomaticDownloadManagerImpl implements AutomaticDownloadManager {
    private final AutomaticDownloadStorage storage;

    public AutomaticDownloadManagerImpl(AutomaticDownloadStorage storage) {
        this.storage = storage;
    }

    @Override
    public CompletableAction registerAutomaticDownload(final Set<Integer> titleIds) {
        return setupAutomaticDownload(titleIds);
    }

    @Override
    public CompletableAction unregisterAutomaticDownload() {
        // Clear the titles on the IO scheduler, then notify listeners and send a report
        ThrowingRunnable clearTitles = this::clearDownloadOfflineTitles;
        ThrowingRunnable postDisabled = AutomaticDownloadManagerImpl::postAutomaticDownloadDisabled;
        // The first action runs on IO, and the later steps follow it in order, so listeners are
        // notified only after storage is updated.
        CompletableChain chain = new ActionCompletable(clearTitles, 4).subscribeOn(SchedulerProvider.IO)
                .andThen(new ActionCompletable(postDisabled, 4))
                .andThen(RepositoryFactory.INSTANCE.obtainRepo().sendReport());
        // Failures in any step, including the report, are logged only, and the callback keeps them
        // from the caller.
        return new CompletableWithCallback(chain, AutomaticDownloadManagerImpl::reportUnregisterFailure);
    }


    private void clearDownloadOfflineTitles() {
        storage.setDownloadOfflineTitles(new ArrayList<Integer>());
    }



    private static void reportSetupFailure(Throwable throwable) {
        AppLog.logFailure(new Object[0]);
    }

    private static void reportUnregisterFailure(Throwable ignored) {
        AppLog.logFailure(new Object[0]);
    }

    private Set<Integer> getPreselectedOfflineTitles() {
        Set<Integer> preselectedTitles = new HashSet<>();

        // A null cache is treated as having no titles, so an empty preselection results.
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

    private void setDownloadOfflineTitles(Set<Integer> titleIds) {
        storage.setDownloadOfflineTitles(new ArrayList<Integer>(titleIds));
    }

    @Override
    public Set<Integer> getOfflineTitles() {
        if (storage.hasDownloadOfflineTitles()) {
              // Returns a copy, so caller edits don't reach storage.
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
        // Unlike getOfflineTitles, this reads storage without checking hasDownloadOfflineTitles
        // first.
        Set<Integer> currentlyAutomaticallyDownloading = new HashSet<>(storage.getOfflineTitles());
        // Comparing as sets ignores order and duplicates, so an equal selection skips the write.
        if(preselected.equals(currentlyAutomaticallyDownloading)) {
            return;
        }

        // Writes storage directly, with no event or report, unlike register and unregister.
        setDownloadOfflineTitles(preselected);
    }

    private CompletableAction setupAutomaticDownload(final Set<Integer> titlesToDownload) {
        // Store the titles on the IO scheduler, then notify listeners and send a report
        ThrowingRunnable storeTitles = () -> setDownloadOfflineTitles(titlesToDownload);
        ThrowingRunnable postEnabled = AutomaticDownloadManagerImpl::postAutomaticDownloadEnabled;
        CompletableChain chain = new ActionCompletable(storeTitles, 4).subscribeOn(SchedulerProvider.IO)
                .andThen(new ActionCompletable(postEnabled, 4))
                .andThen(RepositoryFactory.INSTANCE.obtainRepo().sendReport());
        // Subscribing again repeats the whole chain, which stores, posts and reports again.
        return new CompletableWithCallback(chain, AutomaticDownloadManagerImpl::reportSetupFailure);
    }
}
