/*
 * Blends an app bar's fill color between two colors while a ValueAnimator runs. On each frame it
 * reads the animated fraction and passes the default colors of fromColor and toColor through
 * ColorMixer.blend. It then pushes the result into the shape drawable's fill, and tints the bar's
 * l0 drawable with the same color when the bar's m0 value matches expectedColor.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

public final class AppBarColorAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final AppBarLayout appBarLayout;
    public final ColorStateList fromColor;
    public final ColorStateList toColor;
    public final TintableShapeDrawable tintedDrawable;
    public final Integer expectedColor;

    public AppBarColorAnimator(AppBarLayout appBarLayout, ColorStateList fromColor, ColorStateList toColor, TintableShapeDrawable tintedDrawable, Integer expectedColor) {
        this.appBarLayout = appBarLayout;
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.tintedDrawable = tintedDrawable;
        this.expectedColor = expectedColor;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        int i = AppBarLayout.p0;
        AppBarLayout obj = this.appBarLayout;
        obj.getClass();
        // The animated value is cast to Float, so this listener must be attached to an animator
        // producing float values; an integer animator would throw ClassCastException here.
        float fraction = ((Float) animation.getAnimatedValue()).floatValue();
        int from_int = fromColor.getDefaultColor();
        int to_int = toColor.getDefaultColor();
        int next_int = ColorMixer.blend(from_int, fraction, to_int);
        // A single-color state list gives every view state the blended color.
        ColorStateList valueOf = ColorStateList.valueOf(next_int);
        TintableShapeDrawable drawable = tintedDrawable;
        drawable.setFillColor(valueOf);
        // The second tint needs both a non-null l0 and an m0 equal to expectedColor, so a null m0
        // leaves l0 untouched.
        if (obj.l0 != null) {
            Integer num = obj.m0;
            if (num != null && num.equals(expectedColor)) {
                DrawableTinter.setTint(obj.l0, next_int);
            }
        }
        ArrayList arrayList = obj.L;
        if (!arrayList.isEmpty()) {
            for (Object next : arrayList) {
                RuntimeChecks.checkItem(next);
                if (drawable.drawableState.fillColor != null)
                    throw null;
            }
        }
    }
}
