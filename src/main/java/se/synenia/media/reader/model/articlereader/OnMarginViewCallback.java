/*
 * Callback that receives views one at a time, each with an index.
 */
package se.synenia.media.reader.model.articlereader;

import android.view.View;

public interface OnMarginViewCallback {
    void onView(int index, View view);
}
