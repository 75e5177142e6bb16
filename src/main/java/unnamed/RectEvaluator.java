/*
 * Interpolates each edge of a rectangle between a start rect and an end rect for property
 * animation. Mode 0 fills the stored rect when one is set, and otherwise returns a new Rect on
 * each call. Any other mode always fills the stored rect, so anyone holding a returned value sees
 * it replaced by the next one.
 */
package unnamed;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public final class RectEvaluator implements TypeEvaluator {
    public final int mode;
    public Rect rect;

    public RectEvaluator() {
        this.mode = 0;
    }

    // Returns a fresh Rect when no reusable one is given.
    private static Rect interpolateOrCreate(Rect rect, float f, Rect rect2, Rect rect3) {
        if (rect == null) {
            // Each edge is start plus (int)((end minus start) times f), truncated toward zero; for
            // example, left 10 to 30 at f 0.25 gives 15.
            return new Rect(rect2.left + ((int) ((rect3.left - rect2.left) * f)), rect2.top + ((int) ((rect3.top - rect2.top) * f)), rect2.right + ((int) ((rect3.right - rect2.right) * f)), rect2.bottom + ((int) ((rect3.bottom - rect2.bottom) * f)));
        }
        rect.set(rect2.left + ((int) ((rect3.left - rect2.left) * f)), rect2.top + ((int) ((rect3.top - rect2.top) * f)), rect2.right + ((int) ((rect3.right - rect2.right) * f)), rect2.bottom + ((int) ((rect3.bottom - rect2.bottom) * f)));
        return rect;
    }

    private static Rect interpolateInto(Rect rect, float f, Rect rect2, Rect rect3) {
        // Throws NullPointerException when the stored rect is null, which happens when a nonzero
        // mode is built with a null rect.
        rect.set(rect2.left + ((int) ((rect3.left - rect2.left) * f)), rect2.top + ((int) ((rect3.top - rect2.top) * f)), rect2.right + ((int) ((rect3.right - rect2.right) * f)), rect2.bottom + ((int) ((rect3.bottom - rect2.bottom) * f)));
        return rect;
    }

    public final Rect evaluateRect(float f, Rect startRect, Rect endRect) {
        Rect rect = this.rect;
        switch (this.mode) {
            case 0:
                return interpolateOrCreate(rect, f, startRect, endRect);
            default:
                return interpolateInto(rect, f, startRect, endRect);
        }
    }

    @Override
    public final Object evaluate(float f, Object startValue, Object endValue) {
        switch (this.mode) {
            case 0:
                // Both animated values must be Rects, or the cast throws.
                return evaluateRect(f, (Rect) startValue, (Rect) endValue);
            default:
                return evaluateRect(f, (Rect) startValue, (Rect) endValue);
        }
    }

    public RectEvaluator(int mode, Rect rect) {
        this.mode = mode;
        this.rect = rect;
    }
}
