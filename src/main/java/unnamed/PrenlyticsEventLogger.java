/*
 * Turns typed log calls into named analytics events. A log call null-checks its params, then
 * passes an event name and a params-filling function to trackEvent, which builds the event,
 * enqueues it on the client's queue and writes a debug or error log line about the outcome.
 * Nothing is sent or logged while the client field is null. Consent is shared state: setupConsent
 * pushes the tracking flag into the client's consent manager, and trackEvent reads that manager's
 * current snapshot, so events made while opted out are only logged.
 */
package unnamed;

import android.content.Context;

import se.synenia.media.reader.base.ssl.PrenlySSLConfigurationProvider;

public final class PrenlyticsEventLogger implements AnalyticsTracker {
  public final Context appContext;
  public final PrenlySSLConfigurationProvider sslConfigurationProvider;
  public Prenlytics prenlytics;
  public ConsentReport consentReport;
  public ConsentManager consentStore;
  /**
   * Set by setupConsent; unlike the tracking flag it is stored even when no client exists yet.
   */
  public boolean consentGranted;

  public PrenlyticsEventLogger(Context context, PrenlySSLConfigurationProvider sslConfigurationProvider) {
    NullChecks.requireParameter(context, "context");
    this.sslConfigurationProvider = sslConfigurationProvider;
    // Keeps the application context, which lives as long as the process, instead of the given
    // context, so a short-lived one such as an Activity is not retained.
    this.appContext = context.getApplicationContext();
  }

  @Override
  public void setConsentReport(ConsentReport consentReport) {
    this.consentReport = consentReport;
  }

  @Override
  public void setupConsent(boolean trackingAllowed, boolean consentGranted) {
    Prenlytics prenlytics = this.prenlytics;
    if (prenlytics != null) {
      // The tracking flag reaches the consent manager only if a client already exists; a client
      // set later does not get it from this call.
      ConsentUpdateLambda update = new ConsentUpdateLambda(trackingAllowed, 1);
      ((DefaultConsentManager) prenlytics.consentManager).update(update);
    }

    this.consentGranted = consentGranted;
  }

  @Override
  public void dispatch() {
  }

  /**
   * name is used both for EventParams and for the event itself. block is wrapped with this logger
   * into a params filler that runs only on the send path, so it is never invoked for opted-out
   * events.
   */
  public final void trackEvent(String name, UnaryFunction block) {
    Prenlytics prenlytics = this.prenlytics;
    if (prenlytics != null) {
      LambdaDispatcher2 paramsBlock = new LambdaDispatcher2(20, this, block);
      EventLogger logger;
      String tag;
      LogSeverity severity;
      String message;
      // when the user opted out the event is only logged, not sent
      if (((ConsentSnapshot) ((DefaultConsentManager) prenlytics.consentManager).stateHolder.state.getValue()).settings.optOut) {
        logger = prenlytics.logger;
        tag = logger.tag;
        severity = LogSeverity.Debug;
        // Returns without logging when the configured minimum severity compares above the chosen
        // severity; the event has already been skipped or enqueued at that point.
        if (((LogLevelConfig) logger.config).minSeverity.compareTo(severity) > 0) {
          return;
        }
        message = "Tracker opt out a new event with name: `";
      } else {
        EventQueue eventQueue = prenlytics.eventQueue;
        EventParams params = new EventParams(name);
        paramsBlock.invoke(params);
        // Enqueue signals failure by returning a FailureResult instead of throwing, and any other
        // result is logged as sent. The event carries the fixed string 1.1.0 and the four
        // collections the filler put into params.
        if (eventQueue.enqueue(new AnalyticsEvent(name, "1.1.0", params.properties, params.attributes, params.metadata, params.extras)) instanceof FailureResult) {
          logger = prenlytics.logger;
          tag = logger.tag;
          severity = LogSeverity.Error;
          if (((LogLevelConfig) logger.config).minSeverity.compareTo(severity) > 0) {
            return;
          }
          message = "Tracker can't send a new event with name: `";
        } else {
          logger = prenlytics.logger;
          tag = logger.tag;
          severity = LogSeverity.Debug;
          if (((LogLevelConfig) logger.config).minSeverity.compareTo(severity) > 0) {
            return;
          }
          message = "Tracker sent a new event with nane: `";
        }
      }
      // The event name is wrapped in backticks in the message, e.g. article_open appears as
      // `article_open`.
      logger.log(severity, tag, StringConcat.of(message, name, "`"), null);
    }
  }
  
  @Override
  public void logArticleOpen(ArticleOpenParams articleOpenParams) {
    // Log methods follow this pattern: reject a null params object, then call trackEvent with a
    // fixed event name and a filler built around the params.
    NullChecks.requireParameter(articleOpenParams, "articleOpenParams");
    this.trackEvent("article_open", new ArticleParamsLambda(articleOpenParams, 0));
  }

  @Override
  public void logAppOpen(AppOpenParams appOpenParams) {
    NullChecks.requireParameter(appOpenParams, "appOpenParams");
    this.trackEvent("prenly_app_open", new LambdaDispatcher(appOpenParams, 23));
  }

  @Override
  public void logPushNotificationOpen(PushNotificationOpenParams pushNotificationOpenParams) {
    NullChecks.requireParameter(pushNotificationOpenParams, "pushNotificationOpenParams");
    this.trackEvent("prenly_push_notification_open", new LambdaDispatcher(pushNotificationOpenParams, 28));
  }

  @Override
  public void logBannerClick(BannerClickParams bannerClickParams) {
    NullChecks.requireParameter(bannerClickParams, "bannerClickParams");
    this.trackEvent("banner_click", new LambdaDispatcher(bannerClickParams, 27));
  }

  @Override
  public void logPublicationOpen(PublicationOpenParams publicationOpenParams) {
    NullChecks.requireParameter(publicationOpenParams, "publicationOpenParams");
    this.trackEvent("publication_open", new LambdaDispatcher(publicationOpenParams, 26));
  }

  @Override
  public void logReplicaPageOpen(ReplicaPageOpenParams replicaPageOpenParams) {
    NullChecks.requireParameter(replicaPageOpenParams, "replicaPageOpenParams");
    this.trackEvent("replica_page_open", new LambdaDispatcher(replicaPageOpenParams, 25));
  }

  @Override
  public void logTitleOpen(TitleOpenParams titleOpenParams) {
    NullChecks.requireParameter(titleOpenParams, "titleOpenParams");
    this.trackEvent("title_open", new LambdaDispatcher(titleOpenParams, 24));
  }

  @Override
  public void logFavoriteAdded(FavoriteChangedParams favoriteChangedParams) {
    NullChecks.requireParameter(favoriteChangedParams, "favoriteChangedParams");
    // Add and remove use the same filler type over the same params; they differ only in event name
    // and the filler's second argument.
    this.trackEvent("favorite_title_add", new FavoriteParamsLambda(favoriteChangedParams, 0));
  }

  @Override
  public void logFavoriteRemoved(FavoriteChangedParams favoriteChangedParams) {
    NullChecks.requireParameter(favoriteChangedParams, "favoriteChangedParams");
    this.trackEvent("favorite_title_remove", new FavoriteParamsLambda(favoriteChangedParams, 1));
  }

  @Override
  public void logExternalUrlClicked(ExternalUrlClickedParams externalUrlClickedParams) {
    NullChecks.requireParameter(externalUrlClickedParams, "externalUrlClickedParams");
  }

  @Override
  public void logReplicaBoxLinkClick(ReplicaBoxLinkClickParams replicaBoxLinkClickParams) {
    NullChecks.requireParameter(replicaBoxLinkClickParams, "replicaBoxLinkClickParams");
    this.trackEvent("replica_box_link_click", new LambdaDispatcher(replicaBoxLinkClickParams, 22));
  }

  @Override
  public void logReplicaBoxLinkView(ReplicaBoxLinkViewParams replicaBoxLinkViewParams) {
    NullChecks.requireParameter(replicaBoxLinkViewParams, "replicaBoxLinkViewParams");
    this.trackEvent("replica_box_link_view", new LambdaDispatcher(replicaBoxLinkViewParams, 29));
  }

  @Override
  public void logTitlesOverviewOpen(TitlesOverviewOpenParams titlesOverviewOpenParams) {
    NullChecks.requireParameter(titlesOverviewOpenParams, "titlesOverviewOpenParams");
    // The filler is built without the params object, so here the params are only null-checked.
    this.trackEvent("titles_overview_open", new SwitchFunction1(17));
  }
}
