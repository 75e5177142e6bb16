package unnamed

/**
 * Nested scroll connection that, when [enabled], lets [flingSpeedMapper] consume y-axis
 * user scrolls (upward before the child, downward after it) and hands the pre-fling
 * y velocity to [flingAnimator].
 */
public class NestedFlingConnection(
    @JvmField val flingSpeedMapper: (Float) -> Float,
    @JvmField val flingAnimator: suspend (Float) -> Float,
    @JvmField val enabled: Boolean
) : NestedScrollListener {
    override fun onPreScroll_OzD1aCk(available: Long, source: Int): Long {
        // Source 1 is scrolling driven by user input.
        return if (!enabled || source != 1) {
            OffsetValue.Zero
        } else {
            val velocity = OffsetValue.y(available)
            // Only upward (negative y) scrolls are consumed before the child, and x is never
            // consumed. Downward scrolls reach the child first.
            if (velocity < 0) {
                OffsetUtils.packOffset(0f, flingSpeedMapper(velocity))
            } else {
                OffsetValue.Zero
            }
        }
    }

    override suspend fun onPreFling_QWom1Mo(available: Long): Any {
        // This runs whether or not enabled is set, and the x velocity is never consumed.
        val consumed = flingAnimator(VelocityValue.y(available))
        return VelocityValue(MathUtils.packVelocity(0f, consumed))
    }

    override fun onPostScroll_DzOQY0M(consumed: Long, available: Long, source: Int): Long {
        return if (!enabled || source != 1) {
            OffsetValue.Zero
        } else {
            val velocity = OffsetValue.y(available)
            if (velocity > 0) {
                OffsetUtils.packOffset(0f, flingSpeedMapper(velocity))
            } else {
                OffsetValue.Zero
            }
        }
    }

    override suspend fun onPostFling_RZ2iAVY(consumed: Long, available: Long): Any {
        // Nothing is consumed after a fling.
        return VelocityValue(VelocityValue.Zero)
    }
}
