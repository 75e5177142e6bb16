/*
 * Switches the window's rotation animation between the default rotate and a non-rotating mode by
 * setting rotationAnimation on the window attributes of the given context.
 */
package se.synenia.media.reader.base.ui.animation

import android.content.Context
import android.os.Build
import android.view.WindowManager

import se.synenia.media.reader.base.generic.extension.getWindow

class WindowRotationCompat private constructor() {
    companion object {

        private fun setWindowRotationAnimation(context: Context, rotationAnimation : Int) {
            context.getWindow()?.apply {
                with(this.attributes) {
                    this.rotationAnimation = rotationAnimation
                    // Assigning the attributes back makes the window apply the changed value;
                    // editing the object alone does not.
                    attributes = this

                }
            }
        }

        @JvmStatic
        fun disableSystemRotationAnimation(context: Context) {
            setWindowRotationAnimation(
                context,
                when {
                    // Seamless rotation exists from API 26, so older versions fall back to a jump
                    // cut.
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> {
                        WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT
                    }
                    else -> {
                        WindowManager.LayoutParams.ROTATION_ANIMATION_SEAMLESS
                    }
                }
            )
        }

        @JvmStatic
        fun enableSystemRotationAnimation(context: Context) {
            setWindowRotationAnimation(context, WindowManager.LayoutParams.ROTATION_ANIMATION_ROTATE)
        }

    }
}
