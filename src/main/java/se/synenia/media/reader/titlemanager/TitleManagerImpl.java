/*
 * Keeps the list of titles, the user's selected title and the favourite titles in step across a
 * remote TitleApi, persistent TitleStorage and the shared in-memory TitleCache. Title lists
 * fetched from the api go to both the cache and storage, and cache observers get sorted lists
 * through one shared, replayed stream. A favourite change is applied locally first and then sent
 * to the api, and it is reversed locally when the result reports failure. A stored selection
 * counts only while the cache holds that title as a user-preferred option. Storage, api and
 * download manager must be set through a constructor or setup before the other methods are used.
 */
package se.synenia.media.reader.titlemanager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.synenia.media.reader.automaticdownloadmanager.AutomaticDownloadManager;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.event.AccessDeniedEvent;
import se.synenia.media.reader.reporting.Analytics;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.titlemanager.api.TitleApi;
import se.synenia.media.reader.titlemanager.model.UserTitleSelection;
import se.synenia.media.reader.titlemanager.storage.TitleStorage;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.media.reader.utils.TitleUtils;
import se.synenia.prenly.domain.model.FavoriteTransferList;
import se.synenia.prenly.domain.model.HttpError;
import se.synenia.prenly.domain.model.Title;
import se.synenia.prenly.domain.model.TransferredFavorites;
import se.synenia.prenly.domain.model.net.DataResult;
import se.synenia.prenly.domain.response.EmptyResponse;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

public class TitleManagerImpl implements TitleManager {

    /**
     * Built by getInstance through the empty constructor, so its collaborators stay null until
     * setup is called.
     */
    private static TitleManagerImpl instance;
    private TitleApi api;
    private TitleStorage storage;

    private AutomaticDownloadManager automaticDownloadManager;

    /**
     * The first subscriber triggers a read of the current cache and registers a change listener.
     * Through replay(1).refCount() all subscribers share that one listener, and a late subscriber
     * gets the last list at once. Once every subscriber leaves, the listener is removed, and the
     * next subscription reads the cache again.
     */
    private final Observable<List<Title>> titlesFlow = Observable.<List<Title>>create(
            titlesEmitter -> {
                if (!titlesEmitter.isDisposed()) {
                    List<Title> titles = new ArrayList<>(TitleCache.getTitles().values());
                    if (!titles.isEmpty()) {
                        TitleUtils.sortTitles(titles);
                    } else {
                        // An empty cache yields a new empty list with no sorting, so subscribers
                        // always get a list and never null.
                        titles = new ArrayList<>();
                    }
                    titlesEmitter.onNext(titles);
                }
                // Emit every later change of the cached titles until the subscription is cancelled
                TitleCache.TitlesChangeListener listener = changedTitles -> {
                    if (!titlesEmitter.isDisposed()) {
                        // The list handed to the listener is sorted in place before it is emitted.
                        TitleUtils.sortTitles(changedTitles);
                        titlesEmitter.onNext(changedTitles);
                    }
                };
                TitleCache.addListener(listener);
                // Runs on dispose, so a cancelled stream leaves no listener in TitleCache.
                titlesEmitter.setCancellable(() -> TitleCache.removeListener(listener));
            }
    ).replay(1).refCount();

    /**
     * Leaves every field null, favoritesStream included, until setup assigns them.
     */
    private TitleManagerImpl() {
    }

    public TitleManagerImpl(
            final TitleStorage titleStorage,
            final AutomaticDownloadManager automaticDownloadManager,
            TitleApi titleApi
    ) {
        storage = titleStorage;
        api = titleApi;
        this.automaticDownloadManager = automaticDownloadManager;
        // Each set of ids from storage becomes a FavoriteTitles over a list copy, delivered on the
        // Android main thread.
        favoritesStream = storage.favoritesStream()
                .map(titleIds -> new FavoriteTitles(new ArrayList<>(titleIds)))
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Observable<FavoriteTitles> favoritesStream;

    /**
     * The api comes before the download manager here, the reverse of the other constructor. Both
     * end up in the same state.
     */
    public TitleManagerImpl(
            final TitleStorage titleStorage,
            final TitleApi titleApi,
            final AutomaticDownloadManager automaticDownloadManager
    ) {
        setup(titleStorage, automaticDownloadManager, titleApi);
    }

    public static synchronized TitleManagerImpl getInstance() {
        if (instance == null) {
            instance = new TitleManagerImpl();
        }
        return instance;
    }

    /**
     * Replaces all three collaborators and rebuilds favoritesStream over the new storage. Anyone
     * already holding the previous stream object keeps receiving from the old storage.
     */
    public void setup(TitleStorage storage, AutomaticDownloadManager automaticDownloadManager, TitleApi api) {
        this.storage = storage;
        this.automaticDownloadManager = automaticDownloadManager;
        this.api = api;
        favoritesStream = storage.favoritesStream()
                .map(titleIds -> new FavoriteTitles(new ArrayList<>(titleIds)))
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void clearData() {
        // Resets only the title selection. Favourites and saved titles stay as they are.
        storage.setUserTitle(new UserTitleSelection.NotSelected());
    }

    @Override
    public TitleManager.FavoriteTitles favoriteTitles() {
        // The list order follows the iteration order of the set that storage returns.
        return new FavoriteTitles(new ArrayList<>(storage.getFavoriteTitles()));
    }

    @Override
    public Set<Integer> favoriteTitlesIds() {
        // Hands back whatever storage returns, with no copy made here.
        return storage.getFavoriteTitles();
    }

    @Override
    public Observable<List<Title>> observeTitles() {
        return titlesFlow;
    }

    @Override
    public Observable<List<Title>> observeUserPreferredTitleOptions() {
        // Keeps the sorted order of each emitted list. If no title is a preferred option, the
        // result is an empty list rather than no emission.
        return titlesFlow.map(titles -> {
            List<Title> preferredTitles = new ArrayList<>();
            for (Title title : titles) {
                if (title.isUserPreferredOption()) {
                    preferredTitles.add(title);
                }
            }
            return preferredTitles;
        });
    }

    @Override
    public Observable<Boolean> supportsUserSelectedTitle() {
        // True as soon as one title is a preferred option. For example, lists [A(no), B(yes)] and
        // then [B(yes)] map to true and true, and distinctUntilChanged passes on only the first.
        Observable<Boolean> preferredOptionAvailable = observeTitles().map(titles -> {
            for (Title title : titles) {
                if (title.isUserPreferredOption()) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
        return preferredOptionAvailable.distinctUntilChanged();
    }

    @Override
    public Observable<DataResult<List<Title>>> loadTitles() {
        // Uses the filtered selection, so a stored title that is no longer a valid preferred
        // option is requested as NotSelected.
        return requestTitles(getUserTitle());
    }

    @Override
    public Observable<DataResult<FavoriteTransferList>> getFavoritesTransferList() {
        return api.requestTitleTransferList();
    }

    @Override
    public Observable<UserTitleSelection> observeUserTitle() {
        return storage.observeUserTitle()
                .map(this::filterInvalidSelections);
    }

    @Override
    public UserTitleSelection getUserTitle() {
        return filterInvalidSelections(storage.getUserTitle());
    }

    @Override
    public void setLocalFavorites(List<Integer> localFavorites) {
        storage.setFavoriteTitles(new HashSet<>(localFavorites));
    }

    @Override
    public Observable<DataResult<TransferredFavorites>> transferFavorites() {
        // On success, the local favourites are replaced wholesale by the ids the server returns.
        return api.transferFavoriteTitles()
                .doOnNext(saveResultOnSuccess());
    }

    @Override
    public Observable<DataResult<EmptyResponse>> addFavorite(final int titleId) {
        // Analytics is sent when this method is called, not when the stream is subscribed, and it
        // is skipped if the cache lacks the title.
        Title title = TitleCache.getTitle(titleId);
        if (title != null) Analytics.sendFavoriteTitleAdd(title);

        // The local add runs at subscription, before the request, so favoritesStream shows the
        // change at once. A failed result then undoes it.
        return Observable.fromCallable(() -> {
                    addLocalFavoriteTitle(titleId);
                    return titleId;
                })
                .flatMap(o -> api.addFavoriteRequest(titleId), Integer.MAX_VALUE)
                .doOnNext(rollbackFavoriteOnFailure(titleId, true));
    }

    @Override
    public Observable<FavoriteTitles> favoriteTitlesStream() {
        return favoritesStream;
    }

    @Override
    public Observable<DataResult<EmptyResponse>> removeFavorite(final int titleId) {
        Title title = TitleCache.getTitle(titleId);
        if (title != null) Analytics.sendFavoriteTitleRemove(title);

        // Mirrors addFavorite. The id is removed locally first and put back if the result reports
        // failure.
        return Observable.fromCallable(() -> {
                    removeLocalFavoriteTitle(titleId);
                    return titleId;
                })
                .flatMap(o -> api.removeFavoriteRequest(titleId), Integer.MAX_VALUE)
                .doOnNext(rollbackFavoriteOnFailure(titleId, false));
    }

    /*
    ######
    # Titles functions
    ######
     */

    public Observable<DataResult<List<Title>>> requestTitles(UserTitleSelection userTitleSelection) {
        // Runs on the io scheduler. Successful data is saved, and errors are reported by
        // logTitleRequestError but still reach the subscriber.
        return api.requestTitlesObservable(userTitleSelection)
                .doOnNext(saveTitlesIfSuccessful())
                .doOnError(logTitleRequestError())
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Completable setUserTitle(UserTitleSelection userTitleSelection) {
        // No subscribeOn is applied here, unlike requestTitles, and title lists it fetches skip
        // saveTitlesIfSuccessful and go through applyUserTitle.
        Observable<DataResult<List<Title>>> titlesRequest = api.requestTitlesObservable(userTitleSelection);
        Function<DataResult<List<Title>>, CompletableSource> mapper = dataResult ->
                applyUserTitle(userTitleSelection, dataResult);
        return titlesRequest.flatMapCompletable(mapper);
    }

    /**
     * A failed result is thrown, so the Completable ends with that error and nothing is saved.
     * Null data completes with no change. The cache is updated only after download registration
     * completes, so if registration errors, storage has the new list and selection but the cache
     * does not.
     */
    private Completable applyUserTitle(UserTitleSelection userTitleSelection, DataResult<List<Title>> dataResult) throws Throwable {
        if (!dataResult.indicatesSuccess()) {
            throw dataResult.error;
        }

        List<Title> titles = dataResult.getData();
        if (titles != null) {
            storage.saveTitleList(titles);
            storage.setUserTitle(userTitleSelection);

            // The returned set is edited in place. For example, offline {1,2,3} with title 2 not
            // visible registers {1,3}. Ids absent from the new list are kept.
            Set<Integer> visibleTitles = automaticDownloadManager.getOfflineTitles();
            // Drop every title that is not available for automatic download.
            for (Title title : titles) {
                if (!title.isVisibleInAutomaticDownloads()) {
                    visibleTitles.remove(title.getId());
                }
            }

            Action cacheTitles = () -> TitleCache.setTitles(titles);
            return automaticDownloadManager
                    .registerAutomaticDownload(visibleTitles)
                    .andThen(Completable.fromAction(cacheTitles));
        }
        return Completable.complete();
    }

    private UserTitleSelection filterInvalidSelections(UserTitleSelection userTitleSelection) {
        // Only SelectedTitle is checked, and other selections pass unchanged. Before the cache
        // holds titles, any selected title reads as NotSelected.
        if (userTitleSelection instanceof UserTitleSelection.SelectedTitle) {
            UserTitleSelection.SelectedTitle selectedTitle = (UserTitleSelection.SelectedTitle) userTitleSelection;
            Title title = TitleCache.getTitle(selectedTitle.titleId);
            return (title == null || !title.isUserPreferredOption())
                    ? new UserTitleSelection.NotSelected()
                    : userTitleSelection;
        }
        return userTitleSelection;
    }

    private Consumer<DataResult<List<Title>>> saveTitlesIfSuccessful() {
        return dataResult -> {
            // Any result whose data is null is skipped, whatever its success flag. Otherwise the
            // cache is set before storage.
            List<Title> titles = dataResult.getData();
            if (titles != null) {
                TitleCache.setTitles(titles);
                storage.saveTitleList(titles);
                // Until the user chooses, the titles the list preselects are downloaded automatically.
                if (!Preferences.hasUserSetOfflineTitles()) automaticDownloadManager.syncWithPreselected();
            }
        };
    }

    private Consumer<DataResult<TransferredFavorites>> saveResultOnSuccess() {
        return result -> {
            // Set local storage favorites
            if (result.indicatesSuccess()) {
                // Only the success flag is checked before reading data.
                List<Integer> favorites = result.data.getTitleIds();
                storage.setFavoriteTitles(new HashSet<>(favorites));
            }
        };
    }

    private Consumer<DataResult<EmptyResponse>> rollbackFavoriteOnFailure(int titleId, boolean add) {
        return resultListener -> {
            // Only results that arrive through onNext are checked. A stream error passes through
            // without touching the local favourites.
            if (!resultListener.indicatesSuccess()) {
                if (add) {
                    removeLocalFavoriteTitle(titleId);
                } else {
                    addLocalFavoriteTitle(titleId);
                }
            }
        };
    }

    /*
    ######
    # Helper Functions
    ######
     */

    private void removeLocalFavoriteTitle(int titleId) {
        // Copy on write. An id that is already absent causes no write, so storage gets no
        // redundant update.
        Set<Integer> favoriteTitles = storage.getFavoriteTitles();
        if (favoriteTitles.contains(titleId)) {
            Set<Integer> favorites = new HashSet<>(favoriteTitles);
            favorites.remove(titleId);
            storage.setFavoriteTitles(favorites);
        }
    }

    /**
     * Same rule as removal. Adding an id twice writes once.
     */
    private void addLocalFavoriteTitle(int titleId) {
        Set<Integer> favoriteTitles = storage.getFavoriteTitles();
        if (!favoriteTitles.contains(titleId)) {
            Set<Integer> favorites = new HashSet<>(favoriteTitles);
            favorites.add(titleId);
            storage.setFavoriteTitles(favorites);
        }
    }

    private Consumer<Throwable> logTitleRequestError() {
        return throwable -> {
            // Access-denied errors are posted on the event bus, IOExceptions are logged as
            // warnings, and any other error is ignored here.
            if (throwable instanceof HttpError.AccessDeniedError) {
                EventBus.getDefault().post(new AccessDeniedEvent(null, throwable.getMessage(), null));

            } else if (throwable instanceof IOException) {
                Timber.w(throwable, "Loading titles failed");
            }
        };
    }

}
