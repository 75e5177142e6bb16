/*
 * Sizes a single child to a fixed ratio within the incoming constraints. Four helpers each take
 * one bound from the packed constraints and multiply it by ratio or divide it by ratio to get the
 * other side. Each returns 0L when it cannot produce a usable size. measure tries the helpers in a
 * fixed order, first requiring the result to fit the constraints and then without that check. The
 * child is measured at the first nonzero size, or with the original constraints if none works.
 */
package unnamed;

public final class RatioSizer extends NodeBase implements LayoutNodeModifier {
   /**
    * Applied by multiplication in constrainWidth and fitWidth and by division in constrainHeight
    * and fitHeight; with 0, the multiplying helpers round to 0 and so never yield a size.
    */
   public float ratio;
   /**
    * When true, each stage of measure tries the width-first helper of each pair before the
    * height-first one; when false the order is reversed.
    */
   public boolean alignMax;

   /**
    * Takes the maxHeight bound c and returns 0L if it is Integer.MAX_VALUE; otherwise it packs
    * (round(c * ratio), c). Example: c = 100 and ratio = 1.5 give 150, so pack(150, 100) is
    * returned unless the flag is set and Clock.fits rejects it.
    */
   public final long constrainWidth(long constraints, boolean shouldHeightSatisfyConstraints) {
      int constrainedHeight = ConstraintValues.maxHeight(constraints);
      if (constrainedHeight == Integer.MAX_VALUE) {
         return 0L;
      } else {
         int height = MathUtils.roundToInt((float)constrainedHeight * this.ratio);
         long size = 0L;
         // A rounded value of 0 or less, for instance a small bound times a small ratio, counts as
         // no size.
         if (height > 0) {
            size = SizePacking.pack(height, constrainedHeight);
            if (!shouldHeightSatisfyConstraints || Clock.fits(constraints, size)) {
               return size;
            }
         }

         return 0L;
      }
   }

   /**
    * Mirror of constrainWidth on the maxWidth bound c: it divides instead and packs (c, round(c /
    * ratio)). Example: c = 200 and ratio = 2 give pack(200, 100); an unbounded c returns 0L.
    */
   public final long constrainHeight(long constraints, boolean shouldWidthSatisfyConstraints) {
      int constrainedHeight = ConstraintValues.maxWidth(constraints);
      if (constrainedHeight == Integer.MAX_VALUE) {
         return 0L;
      } else {
         int width = MathUtils.roundToInt((float)constrainedHeight / this.ratio);
         long size = 0L;
         if (width > 0) {
            size = SizePacking.pack(constrainedHeight, width);
            if (!shouldWidthSatisfyConstraints || Clock.fits(constraints, size)) {
               return size;
            }
         }

         return 0L;
      }
   }

   /**
    * Like constrainWidth, but it starts from minHeight and has no unbounded check, packing
    * (round(c * ratio), c); a minimum of 0 rounds to 0 and returns 0L.
    */
   public final long fitWidth(long constraints, boolean shouldHeightSatisfyConstraints) {
      int constrainedWidth = ConstraintValues.minHeight(constraints);
      int height = MathUtils.roundToInt((float)constrainedWidth * this.ratio);
      long size = 0L;
      if (height > 0) {
         size = SizePacking.pack(height, constrainedWidth);
         if (!shouldHeightSatisfyConstraints || Clock.fits(constraints, size)) {
            return size;
         }
      }

      return 0L;
   }

   /**
    * Like constrainHeight, but it starts from minWidth and has no unbounded check, packing (c,
    * round(c / ratio)); a minimum of 0 gives 0L.
    */
   public final long fitHeight(long constraints, boolean shouldWidthSatisfyConstraints) {
      int constrainedWidth = ConstraintValues.minWidth(constraints);
      int width = MathUtils.roundToInt((float)constrainedWidth / this.ratio);
      long size = 0L;
      if (width > 0) {
         size = SizePacking.pack(constrainedWidth, width);
         if (!shouldWidthSatisfyConstraints || Clock.fits(constraints, size)) {
            return size;
         }
      }

      return 0L;
   }

   @Override
   public final MeasureOutcome measure(MeasureContext $this$measure, MeasureTarget measurable, long constraints) {
      long size;
      // 0L is the shared "no candidate" value, so each nested test falls through to the next
      // helper; the first four calls demand that the size fit the constraints and the last four
      // accept any positive size.
      if (!this.alignMax) {
         size = this.constrainHeight(constraints, true);
         if (PackedSize.sameSize(size, 0L)) {
            size = this.constrainWidth(constraints, true);
            if (PackedSize.sameSize(size, 0L)) {
               size = this.fitHeight(constraints, true);
               if (PackedSize.sameSize(size, 0L)) {
                  size = this.fitWidth(constraints, true);
                  if (PackedSize.sameSize(size, 0L)) {
                     size = this.constrainHeight(constraints, false);
                     if (PackedSize.sameSize(size, 0L)) {
                        size = this.constrainWidth(constraints, false);
                        if (PackedSize.sameSize(size, 0L)) {
                           size = this.fitHeight(constraints, false);
                           if (PackedSize.sameSize(size, 0L)) {
                              size = this.fitWidth(constraints, false);
                              if (PackedSize.sameSize(size, 0L)) {
                                 size = 0L;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      } else {
         size = this.constrainWidth(constraints, true);
         if (PackedSize.sameSize(size, 0L)) {
            size = this.constrainHeight(constraints, true);
            if (PackedSize.sameSize(size, 0L)) {
               size = this.fitWidth(constraints, true);
               if (PackedSize.sameSize(size, 0L)) {
                  size = this.fitHeight(constraints, true);
                  if (PackedSize.sameSize(size, 0L)) {
                     size = this.constrainWidth(constraints, false);
                     if (PackedSize.sameSize(size, 0L)) {
                        size = this.constrainHeight(constraints, false);
                        if (PackedSize.sameSize(size, 0L)) {
                           size = this.fitWidth(constraints, false);
                           if (PackedSize.sameSize(size, 0L)) {
                              size = this.fitHeight(constraints, false);
                              if (PackedSize.sameSize(size, 0L)) {
                                 size = 0L;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // A found size is split into its upper 32 bits and lower 32 bits and passed as fixed
      // constraints; otherwise the child gets the incoming constraints unchanged.
      PlacedItem placeable = measurable.measure(!PackedSize.sameSize(size, 0L) ? ConstraintFactory.fixed((int)(size >> 32), (int)(size & 4294967295L)) : constraints);
      int width = placeable.width;
      int height = placeable.height;
      // The reported layout size comes from the measured placeable, not from the chosen candidate.
      PlaceAction placeAction = new PlaceAction(placeable, 2);
      return $this$measure.layout(width, height, EmptyMaps.INSTANCE, placeAction);
   }
}
