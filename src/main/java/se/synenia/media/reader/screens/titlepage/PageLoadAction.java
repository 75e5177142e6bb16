/*
 * Carries the inputs for building a title page state and hands them, together with the context it
 * is invoked with, to TitlePageViewModel$pageLoad$1.buildPageState. The five values are fixed at
 * construction, so every call of the same instance builds from the same title, favorites, item and
 * mode.
 */
package se.synenia.media.reader.screens.titlepage;

import org.orbitmvi.orbit.syntax.simple.SimpleContext;

import se.synenia.media.reader.screens.archive.models.ArchiveItemData;
import se.synenia.media.reader.titlemanager.TitleManager;
import se.synenia.prenly.domain.model.Title;

import unnamed.ok2;

public final class PageLoadAction implements ok2 {
    public final TitleManager.FavoriteTitles favoriteTitles;
    public final Title title;
    public final TitlePageViewModel viewModel;
    public final boolean isSingleIssueMode;
    public final ArchiveItemData item;

    public PageLoadAction(TitlePageViewModel titlePageViewModel, Title title, TitleManager.FavoriteTitles favoriteTitles, boolean isSingleIssueMode, ArchiveItemData archiveItemData) {
        this.favoriteTitles = favoriteTitles;
        this.title = title;
        this.viewModel = titlePageViewModel;
        this.isSingleIssueMode = isSingleIssueMode;
        this.item = archiveItemData;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a SimpleContext; any other object fails this cast with a
        // ClassCastException before buildPageState runs.
        return TitlePageViewModel$pageLoad$1.buildPageState(favoriteTitles, title, viewModel, isSingleIssueMode, item, (SimpleContext) obj);
    }
}
