package se.synenia.media.reader.screens.titlepage

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Builds the title page's view model for one title. */
class TitlePageViewModelFactory(private val application: Application, private val titleId: Int) : ViewModelProvider.Factory {
    /**
     * Every modelClass gets a TitlePageViewModel, so the cast holds only when that is the class
     * asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = TitlePageViewModel(application, titleId) as T
}
