/*
 * Packs one of three analytics actions into a single callable object: invoke takes the reporter it
 * is given and forwards it, with the stored receiver and argument cast to the types that action
 * needs, to the matching static method of Analytics.
 */
package se.synenia.media.reader.reporting;

import java.io.Serializable;

import se.synenia.prenly.domain.model.Article;
import se.synenia.prenly.domain.model.Issue;

import unnamed.AnalyticsReporter;
import unnamed.Function1;

public final class AnalyticsCallback implements Function1 {
    // Selects which Analytics action this callback forwards to.
    public final int lambdaId;
    public final Object receiver;
    public final Serializable argument;

    public AnalyticsCallback(Object obj, Serializable serializable, int lambdaId) {
        this.lambdaId = lambdaId;
        this.receiver = obj;
        this.argument = serializable;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.lambdaId) {
            case 0:
                return Analytics.invokeIfEventEnabled((Function1) this.receiver, (String) this.argument, (Analytics.AnalyticsReporterWrapper) obj);
            case 1:
                return Analytics.articleOpenAction((Issue) this.receiver, (Article) this.argument, (AnalyticsReporter) obj);
            // Any id other than 0 or 1 lands here, and this action takes the stored argument first
            // and the receiver second.
            default:
                return Analytics.bannerClickAction((String) this.argument, (String) this.receiver, (AnalyticsReporter) obj);
        }
    }

    /**
     * Fixes the id at 2, so objects built here always take the banner click branch.
     */
    public AnalyticsCallback(String argument, String receiver) {
        this.lambdaId = 2;
        this.argument = argument;
        this.receiver = receiver;
    }
}
