/*
 * Supplies a context token string. It reuses the token held by the storage provider while that
 * token is valid, and otherwise requests a new one from the REST API and stores it with its expiry
 * time. Validity is checked at each subscription: the deferred check feeds a boolean into
 * createCacheOrFetchStream, which either emits the stored token or fetches and saves a new one.
 * The storage provider is the shared state: isTokenValid and getCacheToken read it, and saveToken
 * writes it. requestCacheToken skips the shared stream and always fetches synchronously.
 */
package se.synenia.prenlyapi.api;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider;
import se.synenia.prenlyapi.api.model.ContextTokenTO;

/**
 * ContextTokenFetcher handles fetching and caching of context tokens.
 */
public class ContextTokenFetcher implements PrenlyApiServiceFactory.CacheTokenManager {

    /**
     * Margin in milliseconds: a token is treated as expired one minute before its stored expiry
     * time.
     */
    private static final long EXPIRE_THRESHOLD = 60 * 1000; // 1 min

    private final PrenlyRestApi prenlyApi;
    private final ContextTokenStorageProvider storageProvider;

    private final Observable<String> tokenRequester;

    public ContextTokenFetcher(PrenlyRestApi prenlyApi, ContextTokenStorageProvider storageProvider) {
        // Uses the stored token while it is valid, otherwise fetches a new one; the result is shared and replayed
        Observable<String> tokenStream = Observable.defer(this::createIsTokenValidStream)
                .flatMap(this::createCacheOrFetchStream);
        // publish().refCount() lets concurrent subscribers share one validity check and fetch.
        // replay(1).refCount() then hands the last token to subscribers that join while the stream
        // is connected; once all of them unsubscribe, the next subscription checks validity again.
        Observable<String> sharedStream = tokenStream.publish().refCount();
        tokenRequester = sharedStream.replay(1).refCount();

        // The fields are assigned after the streams are built. This works because defer and the
        // method references read the fields only when something subscribes.
        this.prenlyApi = prenlyApi;
        this.storageProvider = storageProvider;
    }

    private Observable<ContextTokenTO> contextTokenStream() {
        return prenlyApi.getContextToken();
    }

    private ObservableSource<Boolean> createIsTokenValidStream() {
        return Observable.just(isTokenValid());
    }

    private ObservableSource<String> createCacheOrFetchStream(Boolean useCache) {
        // useCache unboxes a Boolean that is never null here, since it comes from
        // Observable.just(isTokenValid()).
        if (useCache) {
            return Observable.just(getCacheToken());
        } else {
            return contextTokenStream()
                    .map(this::saveTokenAndReturn);
        }
    }

    @Override
    public Observable<String> requestCacheTokenStream() {
        return tokenRequester;
    }

    /**
     * Saves the token and returns it.
     */
    private String saveTokenAndReturn(ContextTokenTO tokenTO) {
        saveToken(tokenTO);
        return tokenTO.getToken();
    }

    private void saveToken(ContextTokenTO tokenTO) {
        String token = tokenTO.getToken();
        long currentDate = System.currentTimeMillis();
        // Expiry is stored as absolute epoch milliseconds. For example, an expires-in of 3600
        // seconds saved at time T gives T + 3,600,000, and 1000L keeps the product in long
        // arithmetic.
        long expireDate = currentDate + tokenTO.getExpiresInSeconds() * 1000L;
        storageProvider.saveContextTokenInfo(token, expireDate);
    }

    @Override
    public void clearCacheTokenInfo() {
        storageProvider.clearCacheTokenInfo();
    }

    @Override
    public String getCacheToken() {
        return storageProvider.getContextToken();
    }

    public boolean isTokenValid() {
        String token = storageProvider.getContextToken();
        long expires = storageProvider.getTokenExpirationDate();
        // If the provider's user token differs from its Prenly token, the check forces a refetch.
        // getContextToken and getUserToken must return non-null, since isEmpty and equals are
        // called on them.
        boolean usernameChanged = !storageProvider.getUserToken().equals(storageProvider.getPrenlyToken());
        // Example: with a stored expiry of 100,000 ms, the token counts as expired from 40,001 ms
        // onward.
        boolean tokenExpired = System.currentTimeMillis() > expires - EXPIRE_THRESHOLD;
        return !token.isEmpty() && !tokenExpired && !usernameChanged;
    }

    @Override
    public String requestCacheToken() {
        // Always fetches a fresh token and saves it, blocking the calling thread until the first
        // emission. Any failure, including an empty stream, returns null instead of throwing.
        try {
            ContextTokenTO tokenTO = contextTokenStream().blockingFirst();
            saveToken(tokenTO);
            return tokenTO.getToken();
        } catch (Exception e) {
            return null;
        }
    }
}
