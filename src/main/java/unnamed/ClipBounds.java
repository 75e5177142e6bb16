/*
 * Immutable pair of a rectangle and an integer of clip flags.
 */
package unnamed;

import android.graphics.Rect;

public final class ClipBounds extends el8 {
    public final int clipFlags;
    public final Rect rect;

    public ClipBounds(Rect rect, int clipFlags) {
        this.clipFlags = clipFlags;
        this.rect = rect;
    }
}
