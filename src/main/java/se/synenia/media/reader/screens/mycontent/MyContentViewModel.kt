package se.synenia.media.reader.screens.mycontent

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import se.synenia.media.reader.utils.ConfigurationRepositoryFactory

/** Whether the app offers favourites, which decides if My content shows its Favorites tab. */
class MyContentViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * distinctUntilChanged passes only real changes. Values arrive on the main thread for the UI.
     */
    val favoritesEnabledStream: Observable<Boolean> =
        ConfigurationRepositoryFactory.getRepo().supportsFavoritesStream.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())
}
