/*
 * A touch listener that either consumes every touch or passes each one on, fixed by the
 * constructor used.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class TouchConsumer implements View.OnTouchListener {

    /**
     * 1 from the no-argument constructor consumes touches; 0 from the int constructor passes them
     * on.
     */
    public final int consumeMode;

    public TouchConsumer() {
        consumeMode = 1;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        switch (consumeMode) {
            case 0:
                // Returning false leaves the event to the view's own handling.
                return false;
            default:
                return true;
        }
    }

    // the argument only selects the pass-through variant
    public TouchConsumer(int variant) {
        consumeMode = 0;
    }
}
