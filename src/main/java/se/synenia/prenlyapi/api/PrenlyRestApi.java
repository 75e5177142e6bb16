/*
 * Declares Retrofit endpoints for the context token, authentication, app configuration, the user
 * profile, favorites, issue access checks, archive search, and audio for podcast episodes and
 * articles. Endpoints with no useful body return a Completable, which completes on a successful
 * response and errors otherwise; the others emit the parsed body as an Observable. The nested
 * ExcludeUserAuth annotation tags the methods that should be called without user authentication.
 * Its runtime retention lets code inspect the invoked method for it while the program runs.
 */
package se.synenia.prenlyapi.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import se.synenia.prenlyapi.api.model.ArchiveSearchResultTO;
import se.synenia.prenlyapi.api.model.ContextTokenTO;
import se.synenia.prenlyapi.api.model.MeTO;
import se.synenia.prenlyapi.api.model.PodcastEpisodeAudioTO;
import se.synenia.prenlyapi.api.model.TitleTransferListTO;
import se.synenia.prenlyapi.api.model.TransferredFavoritesTO;
import se.synenia.prenlyapi.api.model.appconfig.AppConfigurationTO;
import se.synenia.prenlyapi.api.model.audio.ArticleAudioTO;
import se.synenia.prenlyapi.api.model.authentication.AuthenticateAccessTokenResponseTO;
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList;

import io.reactivex.rxjava3.core.Completable;
import retrofit2.http.DELETE;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Field;
import retrofit2.http.HeaderMap;
import retrofit2.http.GET;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PrenlyRestApi {

    /**
     * Marks endpoints that are called without user authentication.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface ExcludeUserAuth {}

    /**
     * Returns a context token.
     */
    @GET("context-token")
    Observable<ContextTokenTO> getContextToken();

    /**
     * One of three methods carrying ExcludeUserAuth, with authenticateUsername and
     * getAppConfiguration. The form-encoded body carries the authorization code and the redirect
     * URI.
     */
    @ExcludeUserAuth
    @FormUrlEncoded
    @POST("authentications/authorization-code")
    Observable<AuthenticateAccessTokenResponseTO> authenticateAuthorizationCode(
            @Field("authorization_code") String authorizationCode,
            @Field("redirect_uri") String redirectUri);

    /**
     * A GET with no body, so the Completable only tells success from failure.
     */
    @GET("authentications")
    Completable authenticateToken();

    /**
     * Authenticates with username and password.
     */
    @ExcludeUserAuth
    @FormUrlEncoded
    @POST("authentications/username")
    Observable<AuthenticateAccessTokenResponseTO> authenticateUsername(@Field("username") String username,
            @Field("password") String password,
            @Field("ask_polite") Boolean askPolite);

    /**
     * Each entry in the caller's map is added as a header on this request only.
     */
    @ExcludeUserAuth
    @GET("configuration")
    Observable<AppConfigurationTO> getAppConfiguration(@HeaderMap Map<String, String> headers);

    /**
     * Uses DELETE on the same authentications path that authenticateToken reads with GET.
     */
    @DELETE("authentications")
    Completable logout();

    @GET("me")
    Observable<MeTO> me();

    /**
     * This GET and transferFavorites share the favorites/transfer path. The GET reads a
     * TitleTransferListTO, and the POST, sent without a body, returns a TransferredFavoritesTO.
     */
    @GET("favorites/transfer")
    Observable<TitleTransferListTO> getTitleTransferList();

    /**
     * addFavorite and removeFavorite use PUT and DELETE on the same title_id path. Both are
     * Completables, so success carries no data.
     */
    @PUT("titles/{title_id}/favorite")
    Completable addFavorite(@Path("title_id") int titleId);

    @DELETE("titles/{title_id}/favorite")
    Completable removeFavorite(@Path("title_id") int titleId);

    /**
     * The body is emitted as a String, so the Retrofit instance needs a converter that can produce
     * a String for this response.
     */
    @GET("me/jwt")
    Observable<String> userDataJwt();

    @POST("favorites/transfer")
    Observable<TransferredFavoritesTO> transferFavorites();

    /**
     * Access is reported only by completion or error, with no body to inspect.
     */
    @GET("issues/{issueId}/check-access")
    Completable checkAccess(@Path("issueId") String issueUid);

    /**
     * limit and offset are primitives here and are always sent. A null title list, search text or
     * date is dropped from the query.
     */
    @GET("issues/search")
    Observable<ArchiveSearchResultTO> getSearchIssues(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                                            @Query("search_text") String searchText,
                                                            @Query("from_date") String fromDate,
                                                            @Query("to_date") String toDate,
                                                            @Query("limit") int limit,
                                                            @Query("offset") int offset);

    @GET("podcasts/{podcastSlug}/episodes/{episodeSlug}/audio")
    Observable<PodcastEpisodeAudioTO> getPodcastEpisodeAudio(@Path("podcastSlug") String podcastSlug,
                                                                   @Path("episodeSlug") String episodeSlug);

    /**
     * Article audio is addressed by issue uid and numeric article id, while podcast episode audio
     * is addressed by two slugs.
     */
    @GET("issues/{issue_uid}/articles/{article_id}/audio")
    Observable<ArticleAudioTO> getArticleAudio(@Path("issue_uid") String issueUid,
                                                     @Path("article_id") int articleId);
}
