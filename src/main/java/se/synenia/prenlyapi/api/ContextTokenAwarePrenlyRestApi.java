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

import unnamed.HttpGet;
import unnamed.ObservableStream;
import unnamed.Path;
import unnamed.Query;

/**
 * These endpoints are the ones called with a context token. They return observable streams, and
 * nothing is sent until one is subscribed.
 */
public interface ContextTokenAwarePrenlyRestApi {

    /**
     * The preferred title id is an Integer, so passing null leaves the parameter out of the
     * request.
     */
    @HttpGet("titles")
    ObservableStream<AvailableTitlesListResponseTO> getTitles(@Query("user_preferred_title_id") Integer preferredTitleId);

    /**
     * The title ids are sent as a single comma-separated query value.
     */
    @HttpGet("issues/carousel")
    ObservableStream<IssueListTO> getCarouselIssues(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                                    @Query("number_of_days") int numberOfDays,
                                                    @Query("start_day") int startDay,
                                                    @Query("count_issues_per_title") boolean countIssuesPerTitle);

    /**
     * The limit, offset and dates are nullable, so any of them can be left out of the request. The
     * dates are passed as strings exactly as given.
     */
    @HttpGet("issues/collection")
    ObservableStream<IssueListTO> getIssueCollection(@Query("title_ids") CommaSeparatedList<Integer> titleIds,
                                                     @Query("limit") Integer limit, @Query("offset") Integer offset,
                                                     @Query("from_date") String fromDate, @Query("to_date") String toDate);

    /**
     * This path takes a string issue uid, while the articles endpoint below takes a numeric issue
     * id under the same path name.
     */
    @HttpGet("issues/{issueId}/meta")
    ObservableStream<IssueMetaDataResponseTO> getIssueMeta(@Path("issueId") String issueUid);

    @HttpGet("titles/{titleId}/issues/latest")
    ObservableStream<IssueListTO> getLatestIssues(@Path("titleId") int titleId,
                                                  @Query("limit") int limit);

    /**
     * This fetches the given issues by id within one title.
     */
    @HttpGet("titles/{titleId}/issues")
    ObservableStream<IssueListTO> getIssuesLatest(@Path("titleId") int titleId,
                                                  @Query("issue_ids") CommaSeparatedList<String> ids);

    /**
     * The duration offsets are sent as a comma-separated list, one entry per historical issue
     * asked for.
     */
    @HttpGet("titles/{titleId}/issues/backflashes")
    ObservableStream<IssueListTO> getHistoricalIssues(@Path("titleId") int titleId,
                                                      @Query("duration_offsets") CommaSeparatedList<Duration> durationOffsets);

    @HttpGet("issues/{issueId}/articles")
    ObservableStream<GetArticleTO> getArticles(@Path("issueId") int issueId);

    /**
     * The template names are sent comma-separated, so several templates can be fetched in one
     * call.
     */
    @HttpGet("titles/{titleId}/templates")
    ObservableStream<TemplateResponseTO> getTemplate(@Path("titleId") int titleId,
                                                     @Query("template_names") CommaSeparatedList<String> templateNames);

    @HttpGet("titles/{titleId}/interstitial-ads")
    ObservableStream<InterstitialAdsResponseTO> getAllActiveAds(@Path("titleId") int titleId);

    @HttpGet("podcasts/{podcastSlug}/episodes/{episodeSlug}")
    ObservableStream<PodcastEpisodeTO> getPodcastEpisode(@Path("podcastSlug") String podcastSlug,
                                                         @Path("episodeSlug") String episodeSlug);

    /**
     * Paging uses offset and limit as ints, so both are always sent.
     */
    @HttpGet("podcasts/{podcastSlug}/episodes")
    ObservableStream<List<PodcastEpisodeTO>> getPodcastEpisodes(@Path("podcastSlug") String podcastSlug,
                                                                @Query("offset") int offset,
                                                                @Query("limit") int limit);

    @HttpGet("podcasts/{podcastSlug}")
    ObservableStream<PodcastTO> getPodcast(@Path("podcastSlug") String podcastSlug);

    @HttpGet("podcasts")
    ObservableStream<List<PodcastTO>> getPodcasts();

    /**
     * The path segment is the start page component id.
     */
    @HttpGet("startpage-components/{componentId}/articles")
    ObservableStream<StartPageArticleDataTO> getStartPageComponentArticles(@Path("componentId") int startPageComponentId);

    @HttpGet("startpage-components/{componentId}/podcasts")
    ObservableStream<PodcastStartPageEpisodeResultTO> getStartPagePodcastEpisode(@Path("componentId") int startPageComponentId);
}
