package se.synenia.media.reader.widget;

import android.view.View;

/** Receives a child's bounds from a layout pass. */
interface ChildLayoutCallback {
    /**
     * Called once per child with the edges it is given.
     */
    void doLayout(View child, int left, int top, int right, int bottom);
}
