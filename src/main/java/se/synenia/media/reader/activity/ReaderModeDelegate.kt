/*
 * Applies reader-mode rules for one activity. On every resume it resets the stored
 * downloaded-titles value to -1, and it converts an article selection to and from an activity
 * result under the RESULT_ARTICLE_ID extra. A missing or negative article id means no article in
 * both directions.
 */
package se.synenia.media.reader.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import se.synenia.media.reader.utils.Preferences

/**
 * Encapsulates some reader mode rules.
 */
class ReaderModeDelegate(private val activity: ComponentActivity) {

    companion object {
        /**
         * Extra key that is written by setActivityResult and read by readOnArticleIdResult.
         */
        const val RESULT_ARTICLE_ID: String = "articleId"
        const val REQUEST_ARTICLE_ID = 1
    }

    init {
        // Adding the observer in init means that building the delegate is enough to attach it for
        // the activity's whole lifetime.
        activity.lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                clearDownloadedTitles()
            }
        })
    }

    private fun clearDownloadedTitles() {
        Preferences.setDownloadedTitles(-1)
    }

    /**
     * Reads the selected article id from an activity result, or null if there is none.
     */
    fun readOnArticleIdResult(requestCode: Int, resultCode: Int, data: Intent?): Int? {
        var result: Int? = null
        if (requestCode == REQUEST_ARTICLE_ID) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Uses -1 as the default for a missing extra, so a stored -1 also reads as null.
                // For example, request 1 with RESULT_OK and extra 42 returns 42.
                val articleId = data.getIntExtra(RESULT_ARTICLE_ID, -1)
                if (articleId != -1) {
                    result = articleId
                }
            }
        }
        return result
    }

    /**
     * Set the result to cancelled (null) or the selected article id.
     */
    fun setActivityResult(articleId: Int?) {
        // Any negative id is treated as no selection, so -5 gives RESULT_CANCELED, while 42 gives
        // RESULT_OK with extra 42.
        val realArticleId = if (articleId == null || articleId < 0) null else articleId
        if (realArticleId == null) {
            activity.setResult(Activity.RESULT_CANCELED)
        } else {
            activity.setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_ARTICLE_ID, realArticleId))
        }
    }

}
