/*
 * Immutable float range whose no-argument constructor gives the range 0.0..0.0, with value
 * equality and a matching hash.
 */
package unnamed;

public final class FloatRange implements ClosedFloatBounds {
   public final float end;
   public final float start;

   public FloatRange() {
      this.start = 0.0F;
      this.end = 0.0F;
   }

   // Two empty ranges are equal regardless of their bounds.
   @Override
   public final boolean equals(Object other) {
      if (other instanceof FloatRange) {
         float start = this.start;
         float end = this.end;
         FloatRange range = (FloatRange)other;
         // !(start <= end) is true both when start exceeds end and when either bound is NaN, so
         // both count as empty here.
         if (!(start <= end) && !(range.start <= range.end)) {
            return true;
         }

         return start == range.start && end == range.end;
      }

      return false;
   }

   @Override
   public final int hashCode() {
      // Every empty range hashes to -1, which matches equals treating all empty ranges as equal;
      // the default 0..0 hashes to 31 * 0 + 0 = 0.
      return !(this.start <= this.end) ? -1 : 31 * Float.floatToIntBits(this.start) + Float.floatToIntBits(this.end);
   }

   @Override
   public final String toString() {
      return this.start + ".." + this.end;
   }
}
