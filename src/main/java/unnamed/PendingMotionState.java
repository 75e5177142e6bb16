/*
 * Holds a MotionLayout transition and progress requested ahead of time, and applies them in
 * applyPending. Minus one marks an unset state id, and NaN marks an unset progress or velocity.
 */
package unnamed;

import androidx.constraintlayout.motion.widget.MotionLayout;

public final class PendingMotionState {
    public int endState;
    public final MotionLayout layout;
    public float progress;
    public int startState;
    public float velocity;

    public PendingMotionState(MotionLayout layout) {
        this.layout = layout;
        float f = Float.NaN;
        this.progress = f;
        this.velocity = f;
        this.startState = -1;
        this.endState = -1;
    }

    public final void applyPending() {
        int start = this.startState;
        MotionLayout motionLayout = this.layout;
        // With only an end set, it transitions there; with only a start, it sets that state; with
        // both, it sets the transition. Any of these then marks the layout SETUP.
        if (start != -1 || this.endState != -1) {
            if (start == -1) {
                motionLayout.transitionToState(this.endState);
            } else {
                int end = this.endState;
                if (end == -1) {
                    motionLayout.setState(start, -1, -1);
                } else {
                    motionLayout.setTransition(start, end);
                }
            }
            motionLayout.setState(xj4.SETUP);
        }
        // Without a velocity, only progress is applied and nothing is reset, so a later call
        // applies the same values again. With a velocity, both values go to setProgress and all
        // four fields return to unset.
        if (Float.isNaN(this.velocity)) {
            if (!Float.isNaN(this.progress)) {
                motionLayout.setProgress(this.progress);
            }
        } else {
            motionLayout.setProgress(this.progress, this.velocity);
            this.progress = Float.NaN;
            this.velocity = Float.NaN;
            this.startState = -1;
            this.endState = -1;
        }
    }
}
