/*
 * A single Function1 that dispatches on kind. Kinds 0 and 1 apply the target Destination to a
 * spread or article issue specifier through StartPageViewModel$handleDeeplink$1. Any other kind
 * calls refreshStartPageView on a StartPageFragment target.
 */
package se.synenia.media.reader.screens.startpage;

import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.prenly.domain.model.Destination;

import unnamed.Function1;

public final class StartPageInvoker implements Function1 {

    public final int kind;
    public final Object target;

    public StartPageInvoker(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        // target and value must match the kind, otherwise the casts throw ClassCastException. For
        // example, kind 2 with a fragment target and Boolean.TRUE returns Unit.INSTANCE.
        switch (this.kind) {
            case 0:
                return StartPageViewModel$handleDeeplink$1.invoke$applySpreadSpecifier((Destination) this.target, (IssueDownloadService.IssueSpecifier) value);
            case 1:
                return StartPageViewModel$handleDeeplink$1.invoke$applyArticleSpecifier((Destination) this.target, (IssueDownloadService.IssueSpecifier) value);
            default:
                return ((StartPageFragment) this.target).refreshStartPageView((Boolean) value);
        }
    }
}
