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

import unnamed.CompletableAction;
import unnamed.DELETE;
import unnamed.FormEncoded;
import unnamed.FieldParam;
import unnamed.HeaderMap;
import unnamed.HttpGet;
import unnamed.ObservableStream;
import unnamed.POST;
import unnamed.PUT;
import unnamed.Path;
import unnamed.Query;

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
    @HttpGet("context-token")
    ObservableStream<ContextTokenTO> getContextToken();

    /**
     * This is called before the user is logged in, so no user authentication is attached.
     */
    @ExcludeUserAuth
    @FormEncoded
    @POST("authentications/authorization-code")
    ObservableStream<AuthenticateAccessTokenResponseTO> authenticateAuthorizationCode(
            @FieldParam("authorization_code") String authorizationCode,
            @FieldParam("redirect_uri") String redirectUri);

    /**
     * This only checks that the stored authentication is still accepted. There is no response
     * body, only completion or an error.
     */
    @HttpGet("authentications")
    CompletableAction authenticateToken();

    /**
     * Authenticates with username and password.
     */
    @ExcludeUserAuth
    @FormEncoded
    @POST("authentications/username")
    ObservableStream<AuthenticateAccessTokenResponseTO> authenticateUsername(@FieldParam("username") String username,
            @FieldParam("password") String password,
            @FieldParam("ask_polite") Boolean askPolite);

    /**
     * This is called without user authentication. The headers are passed per call, so a caller can
     * add request-specific headers.
     */
    @ExcludeUserAuth
    @HttpGet("configuration")
    ObservableStream<AppConfigurationTO> getAppConfiguration(@HeaderMap Map<String, String> headers);

    @DELETE("authentications")
    CompletableAction logout();

    @HttpGet("me")
    ObservableStream<MeTO> me();

    @HttpGet("favorites/transfer")
    ObservableStream<TitleTransferListTO> getTitleTransferList();

    @PUT("titles/{title_id}/favorite")
    CompletableAction addFavorite(@Path("title_id") int titleId);

    @DELETE("titles/{title_id}/favorite")
    CompletableAction removeFavorite(@Path("title_id") int titleId);

    /**
     * The user data comes back as a raw JWT string.
     */
    @HttpGet("me/jwt")
    ObservableStream<String> userDataJwt();

    @POST("favorites/transfer")
    ObservableStream<TransferredFavoritesTO> transferFavorites();

    @HttpGet("issues/{issueId}/check-access")
    CompletableAction checkAccess(@Path("issueId") String issueUid);

    /**
     * The limit and offset are ints, so they are always sent. The title ids are sent
     * comma-separated.
     */
    @HttpGet("issues/search")
    ObservableStream<ArchiveSearchResultTO> getSearchIssues(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                                            @Query("search_text") String searchText,
                                                            @Query("from_date") String fromDate,
                                                            @Query("to_date") String toDate,
                                                            @Query("limit") int limit,
                                                            @Query("offset") int offset);

    @HttpGet("podcasts/{podcastSlug}/episodes/{episodeSlug}/audio")
    ObservableStream<PodcastEpisodeAudioTO> getPodcastEpisodeAudio(@Path("podcastSlug") String podcastSlug,
                                                                   @Path("episodeSlug") String episodeSlug);

    /**
     * The issue is addressed by uid and the article by a numeric id.
     */
    @HttpGet("issues/{issue_uid}/articles/{article_id}/audio")
    ObservableStream<ArticleAudioTO> getArticleAudio(@Path("issue_uid") String issueUid,
                                                     @Path("article_id") int articleId);
}
