/*
 * Resource wrapper whose kind code selects how data is treated: 0 for a Bitmap, 1 for a byte
 * array, 2 for an AnimatedImageDrawable, and any other kind for plain data. The class, value, size
 * and recycling methods each switch on kind. The byte-array and File constructors fix the kind (1
 * and 3) and reject null. The general constructor accepts any object and kind without checks.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

public final class TypedResource implements PooledResource {
    public final Object data;
    public final int kind;

    @Override
    public final Class getResourceClass() {
        switch (this.kind) {
            case 0:
                return Bitmap.class;
            case 1:
                return byte[].class;
            case 2:
                // For kind 2 the reported class is Drawable, even though get casts the data to
                // AnimatedImageDrawable.
                return Drawable.class;
            default:
                return this.data.getClass();
        }
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return (Bitmap) this.data;
            case 1:
                return (byte[]) this.data;
            case 2:
                return (AnimatedImageDrawable) this.data;
            default:
                return this.data;
        }
    }

    @Override
    public final void recycle() {
        switch (this.kind) {
            // Only kind 2 has any cleanup: the animation is stopped and its callbacks are cleared.
            // Every other kind returns without doing anything.
            case 2:
                AnimatedImageDrawable animatedImageDrawable = (AnimatedImageDrawable) this.data;
                animatedImageDrawable.stop();
                animatedImageDrawable.clearAnimationCallbacks();
            default:
                return;
        }
    }

    public TypedResource(byte[] data) {
        this.kind = 1;
        if (data == null) {
            throw new NullPointerException("Argument must not be null");
        }
        this.data = data;
    }

    @Override
    public final int getSize() {
        int t;
        switch (this.kind) {
            case 0:
                return BitmapUtil.byteSize((Bitmap) this.data);
            case 1:
                return ((byte[]) this.data).length;
            case 2:
                AnimatedImageDrawable animatedImageDrawable = (AnimatedImageDrawable) this.data;
                // The size is estimated as intrinsic width times height times 2 times the
                // per-pixel byte count for ARGB_8888. A 10 by 20 drawable, for example, gives 400
                // times that per-pixel count.
                t = animatedImageDrawable.getIntrinsicWidth() * animatedImageDrawable.getIntrinsicHeight() * 2 * BitmapUtil.bytesPerPixel(Bitmap.Config.ARGB_8888);
                break;
            default:
                // Kinds other than 0, 1 and 2, such as a File, report a size of 1.
                return 1;
        }
        return t;
    }

    public TypedResource(Object obj, int i) {
        this.kind = i;
        this.data = obj;
    }

    public TypedResource(File file) {
        this.kind = 3;
        if (file == null) {
            throw new NullPointerException("Argument must not be null");
        }
        this.data = file;
    }
}
