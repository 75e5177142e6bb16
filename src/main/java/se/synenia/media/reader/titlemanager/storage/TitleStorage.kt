/*
 * Keeps the favourite title ids and the user's title selection in Preferences and mirrors each one
 * in a BehaviorSubject. Each setter both writes the value and pushes it to observers. The saved
 * title list is stored as a JSON string and has no stream.
 */
package se.synenia.media.reader.titlemanager.storage

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.media.reader.utils.Preferences
import se.synenia.media.reader.utils.RepositoryTitleStorageUtilsProvider
import se.synenia.prenly.domain.model.Title

/**
 * What the title manager keeps on the device, in the app's Preferences: the favourite titles,
 * the user's title and the last title list.
 */
class TitleStorage : RepositoryTitleStorageUtilsProvider {
    /**
     * Both subjects are seeded from Preferences when the storage is built, so a subscriber gets
     * the stored value at once, even before any setter runs.
     */
    private val favorites = BehaviorSubject.createDefault(getFavoriteTitles())
    private val userTitle = BehaviorSubject.createDefault(getUserTitle())

    fun favoritesStream(): Observable<Set<Int>> = favorites.hide()

    fun getFavoriteTitles(): Set<Int> = Preferences.getFavoriteTitles().toSet()

    /**
     * Preferences is written first, then the new value is emitted. A change made to Preferences by
     * any other path does not reach the subject.
     */
    fun setFavoriteTitles(titleIds: Set<Int>) {
        Preferences.setFavoriteTitles(titleIds.toList())
        favorites.onNext(titleIds)
    }

    fun getUserTitle(): UserTitleSelection {
        // The selection is stored as one int, with -1 meaning no title. A stored 42 gives
        // SelectedTitle(42); a missing key falls back to -1 and gives NotSelected.
        val titleId = Preferences.getPreferences().getInt(USER_TITLE, NOT_SELECTED)
        return if (titleId == NOT_SELECTED) UserTitleSelection.NotSelected() else UserTitleSelection.SelectedTitle(titleId)
    }

    fun setUserTitle(selection: UserTitleSelection) {
        // NotSelected maps back to -1, so a round trip through getUserTitle gives an equal
        // selection. NotSelected instances all compare equal.
        val titleId = (selection as? UserTitleSelection.SelectedTitle)?.titleId ?: NOT_SELECTED
        Preferences.getPreferences().edit().putInt(USER_TITLE, titleId).apply()
        userTitle.onNext(selection)
    }

    fun observeUserTitle(): Observable<UserTitleSelection> = userTitle.hide()

    /**
     * Replaces the whole saved list with its JSON encoding, which getTitleList decodes with the
     * same serializer.
     */
    fun saveTitleList(titles: List<Title>) {
        Preferences.getPreferences().edit()
            .putString(TITLE_LIST, Json.encodeToString(ListSerializer(Title.serializer()), titles)).apply()
    }

    /** The title list saved last; empty when none was. */
    fun getTitleList(): List<Title> = Preferences.getPreferences().getString(TITLE_LIST, null)
        ?.let { Json.decodeFromString(ListSerializer(Title.serializer()), it) }.orEmpty()

    private companion object {
        const val USER_TITLE = "user_title_id"
        const val TITLE_LIST = "title_list"
        const val NOT_SELECTED = -1
    }
}
