/*
 * Shows UserTitlePickerDialog in a bare FragmentActivity, clicks a title row, and checks three
 * things: the listener call, the user title stored in the title manager singleton, and that the
 * dialog removes itself. The dialog's view model is registered in Koin over that same singleton
 * with the List preference. That is why the choice made in the dialog can be read back through
 * getUserTitle.
 */
package se.synenia.media.reader.screens.usertitlepicker

import se.synenia.media.reader.BareApplication
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import se.synenia.media.reader.R
import se.synenia.media.reader.StandInBackend
import se.synenia.media.reader.screens.openApp
import se.synenia.media.reader.screens.usertitlepicker.state.DefaultUserTitlePickerScreenActionProcessor
import se.synenia.media.reader.screens.waitFor
import se.synenia.media.reader.titlemanager.TitleManagerImpl
import se.synenia.media.reader.titlemanager.model.UserTitleSelection
import se.synenia.prenly.domain.model.UserPreferredTitle

/** The title picker as the start page shows it: a dialog listing the titles one may prefer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BareApplication::class)
class UserTitlePickerDialogTest {
    @get:Rule
    val backend = StandInBackend()

    @Test
    fun picksThePreferredTitle() {
        val context = RuntimeEnvironment.getApplication()
        openApp(backend, context)
        // Registers the view model definition after openApp has set up the app, and before the
        // dialog is shown and asks for it.
        loadKoinModules(module {
            viewModel { UserTitlePickerViewModel(DefaultUserTitlePickerScreenActionProcessor(TitleManagerImpl.getInstance(), UserPreferredTitle.List, context)) }
        })
        // setup drives the activity to the resumed state, so its fragment manager can show the
        // dialog.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val picker = UserTitlePickerDialog()
        // Stays null until the listener fires; the later waits poll it.
        var picked: Pair<Int, String?>? = null
        picker.onTitleSelectedListener = object : UserTitlePickerDialog.OnTitleSelectedListener {
            override fun onTitleSelected(id: Int, name: String?) {
                picked = id to name
            }
        }
        picker.show(activity.supportFragmentManager, "user_title")

        // The show call commits a fragment transaction, so the view exists only after that
        // transaction has run.
        waitFor { picker.view != null }
        val list = picker.requireView().findViewById<RecyclerView>(R.id.title_list)
        // The list is filled asynchronously; two rows are expected for the listed titles.
        waitFor { list.adapter?.itemCount == 2 }
        // Measuring and laying out at a fixed 1000 by 1000 size creates the row views, so
        // getChildAt can return a row to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        // The second row is the title with id 1, as the assertions below expect.
        list.getChildAt(1).performClick()
        waitFor { picked != null }

        assertEquals(1 to "Morning Post", picked)
        assertEquals(UserTitleSelection.SelectedTitle(1), TitleManagerImpl.getInstance().getUserTitle())
        // Dismissal happens after selection, so the test waits for it before asserting.
        waitFor { !picker.isAdded }
        assertFalse(picker.isAdded)
    }
}
