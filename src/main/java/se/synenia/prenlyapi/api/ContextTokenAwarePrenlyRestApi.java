/*
 * Declares Retrofit GET endpoints for titles, issues, articles, templates, interstitial ads,
 * podcasts and start-page components. Each one returns an RxJava Observable of the parsed response
 * body. Relative paths resolve against the base URL of the Retrofit instance that builds this
 * interface, and path placeholders and query names are filled from the annotated arguments.
 * Multi-value filters take a CommaSeparatedList, which Retrofit turns into a single query value.
 */
package se.synenia.prenlyapi.api;

import java.util.List;

import se.synenia.prenlyapi.api.model.AvailableTitlesListResponseTO;
import se.synenia.prenlyapi.api.model.GetArticleTO;
import se.synenia.prenlyapi.api.model.InterstitialAdsResponseTO;
import se.synenia.prenlyapi.api.model.IssueListTO;
import se.synenia.prenlyapi.api.model.IssueMetaDataResponseTO;
import se.synenia.prenlyapi.api.model.PodcastEpisodeTO;
import se.synenia.prenlyapi.api.model.PodcastStartPageEpisodeResultTO;
import se.synenia.prenlyapi.api.model.PodcastTO;
import se.synenia.prenlyapi.api.model.TemplateResponseTO;
import se.synenia.prenlyapi.api.model.request.CommaSeparatedList;
import se.synenia.prenlyapi.api.model.request.Duration;
import se.synenia.prenlyapi.api.model.startpage.StartPageArticleDataTO;

import retrofit2.http.GET;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ContextTokenAwarePrenlyRestApi {

    @GET("titles")
    Observable<AvailableTitlesListResponseTO> getTitles(@Query("user_preferred_title_id") Integer preferredTitleId);

    @GET("issues/carousel")
    Observable<IssueListTO> getCarouselIssues(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                                    @Query("number_of_days") int numberOfDays,
                                                    @Query("start_day") int startDay,
                                                    @Query("count_issues_per_title") boolean countIssuesPerTitle);

    @GET("issues/collection")
    Observable<IssueListTO> getIssueCollection(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                                     @Query("limit") Integer limit, @Query("offset") Integer offset,
                                                     @Query("from_date") String fromDate, @Query("to_date") String toDate);

    @GET("issues/{issueId}/meta")
    Observable<IssueMetaDataResponseTO> getIssueMeta(@Path("issueId") String issueUid);

    @GET("titles/{titleId}/issues/latest")
    Observable<IssueListTO> getLatestIssues(@Path("titleId") int titleId,
                                                  @Query("limit") int limit);

    @GET("titles/{titleId}/issues")
    Observable<IssueListTO> getIssuesLatest(@Path("titleId") int titleId,
                                                  @Query("issue_ids") CommaSeparatedList<String> ids);

    @GET("titles/{titleId}/issues/backflashes")
    Observable<IssueListTO> getHistoricalIssues(@Path("titleId") int titleId,
                                                      @Query("duration_offsets") CommaSeparatedList<Duration> durationOffsets);

    @GET("issues/{issueId}/articles")
    Observable<GetArticleTO> getArticles(@Path("issueId") int issueId);

    @GET("titles/{titleId}/templates")
    Observable<TemplateResponseTO> getTemplate(@Path("titleId") int titleId,
                                                     @Query("template_names") CommaSeparatedList<String> templateNames);

    @GET("titles/{titleId}/interstitial-ads")
    Observable<InterstitialAdsResponseTO> getAllActiveAds(@Path("titleId") int titleId);

    @GET("podcasts/{podcastSlug}/episodes/{episodeSlug}")
    Observable<PodcastEpisodeTO> getPodcastEpisode(@Path("podcastSlug") String podcastSlug,
                                                         @Path("episodeSlug") String episodeSlug);

    @GET("podcasts/{podcastSlug}/episodes")
    Observable<List<PodcastEpisodeTO>> getPodcastEpisodes(@Path("podcastSlug") String podcastSlug,
                                                                @Query("offset") int offset,
                                                                @Query("limit") int limit);

    @GET("podcasts/{podcastSlug}")
    Observable<PodcastTO> getPodcast(@Path("podcastSlug") String podcastSlug);

    @GET("podcasts")
    Observable<List<PodcastTO>> getPodcasts();

    @GET("startpage-components/{componentId}/articles")
    Observable<StartPageArticleDataTO> getStartPageComponentArticles(@Path("componentId") int startPageComponentId);

    @GET("startpage-components/{componentId}/podcasts")
    Observable<PodcastStartPageEpisodeResultTO> getStartPagePodcastEpisode(@Path("componentId") int startPageComponentId);
}
