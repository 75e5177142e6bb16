/*
 * Renders into a supplied Bitmap using RenderParams, with a separate recycle call.
 */
package unnamed;

import android.graphics.Bitmap;

public interface BitmapRenderer {
   void render(Bitmap bitmap, RenderParams params);

   void recycle();
}
