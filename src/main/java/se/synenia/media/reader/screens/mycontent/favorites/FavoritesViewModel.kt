/*
 * Drives the favorites screen. A ViewLoaded action calls loadData, which combines the
 * favorites-support flag, the favorite set and the title list into one stream. Each result goes to
 * updateTitles, which replaces the state's overview titles. Icon clicks add or remove a favorite
 * through the title manager, and title clicks post a side effect that opens the title page.
 */
package se.synenia.media.reader.screens.mycontent.favorites

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.orbitmvi.orbit.viewmodel.container
import se.synenia.media.reader.mvi.MviViewModel
import se.synenia.media.reader.titlemanager.TitleManager
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory
import se.synenia.prenly.domain.model.Title
import autodispose2.AutoDispose
import io.reactivex.rxjava3.core.Observable
import unnamed.ConfigurationRepository as AppConfig2

/**
 * Loads and exposes the state and actions for the favorite titles screen.
 */
class FavoritesViewModel(
    application: Application,
    private val titleManager: TitleManager = TitleManagerImpl.getInstance(),
    private val configurationRepository: AppConfig2 = ConfigurationRepositoryFactory.getRepo()
) :
    MviViewModel<FavoritesState, FavoritesSideEffect, FavoritesViewAction>(application) {

    /**
     * Starts with an empty title list, so the screen shows nothing until the combined stream in
     * loadData first emits.
     */
    override val container = container<FavoritesState, FavoritesSideEffect>(FavoritesState(emptyList()))
    override val logTag: String
        get() = "TitlesOverviewViewModel"

    override fun onAction(action: FavoritesViewAction) {
        when (action) {
            is FavoritesViewAction.Retry -> reloadTitles()
            is FavoritesViewAction.ViewLoaded -> loadData()
            is FavoritesViewAction.LaunchTitlePageRequest -> openTitlePage(action.titleId)
            is FavoritesViewAction.TitleClickedLoaded -> openTitlePage(action.titleId)
            is FavoritesViewAction.IconClick -> iconClick(action.itemId, action.token)
        }
    }

    /**
     * Only a TitleWithFavorite token is acted on, and any other token is ignored. The stored
     * isFavorite picks the direction: true removes the favorite and false adds it.
     */
    private fun iconClick(itemId: Long, token: Any) {
        if (token is TitleWithFavorite) {
            val favoriteTitle = token
            if (favoriteTitle.isFavorite) {
                titleManager.removeFavorite(favoriteTitle.title.id)
                    .to(AutoDispose.autoDisposable(this))
                    .subscribe()
            } else {
                titleManager.addFavorite(favoriteTitle.title.id)
                    .to(AutoDispose.autoDisposable(this))
                    .subscribe()
            }
        }
    }

    fun getConfigurationRepository(): AppConfig2 {
        return configurationRepository
    }

    private fun loadData() {
        // combineLatest waits until all three streams have emitted, then emits again whenever any
        // of them changes, and each emission rebuilds the whole list. Only titles that are enabled
        // in title pages and favorited are kept, so every TitleWithFavorite built here has
        // isFavorite true. For example, titles 1, 2 and 3 with favorites {2, 3}, where title 3 is
        // disabled, yield only title 2.
        Observable.combineLatest(
            configurationRepository.supportsFavoritesStream,
            titleManager.favoriteTitlesStream(),
            titleManager.observeTitles()
        ) { supportsFavorites: Boolean, favorites: TitleManager.FavoriteTitles, titles: List<Title> ->
            Pair(
                titles.filter { it.isEnabledInTitlePages() && favorites.isFavorite(it.id) }
                    .map { TitleWithFavorite(it, favorites.isFavorite(it.id)) },
                supportsFavorites
            )
        }
            .to(AutoDispose.autoDisposable(this))
            .subscribe { (titles, supportsFavorites) ->
                updateTitles(titles.toList(), supportsFavorites)
            }
    }

    /**
     * Posted as a side effect rather than stored in state.
     */
    private fun openTitlePage(titleId: Int) = intent {
        postSideEffect(
            FavoritesSideEffect.OpenTitlePageEffect(titleId)
        )
    }

    private fun reloadTitles() {
        // The result is not used here, and the screen changes only when the streams combined in
        // loadData emit.
        titleManager.loadTitles()
            .to(AutoDispose.autoDisposable(this))
            .subscribe()
    }

    private fun updateTitles(titles: List<TitleWithFavorite>, supportsFavorites: Boolean) = intent {
        reduce {
            state.copy(
                overviewtitles = titles.map {
                    val title = it.title
                    val isFavorite = it.isFavorite

                    // name is asserted non-null, so a title without a name throws here. When
                    // favorites are unsupported, every item gets NoFavorite. Otherwise
                    // FavoriteData carries a TitleWithFavorite, which is the token type iconClick
                    // acts on.
                    OverviewTitle(
                        titleId = title.id,
                        displayName = title.name!!,
                        thumbnail = title.thumbnail,
                        favorite =
                            if (supportsFavorites)
                                Favorite.FavoriteData(isFavorite, TitleWithFavorite(it.title, it.isFavorite))
                            else
                                Favorite.NoFavorite
                    )
                }
            )
        }
    }

    fun getTitleManager(): TitleManager {
        return titleManager
    }

    data class TitleWithFavorite(
        val title: Title,
        val isFavorite: Boolean
    )

    class TitlesOverviewViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds a FavoritesViewModel with the default title manager
         * and configuration repository.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FavoritesViewModel(application) as T
        }
    }
}
