/*
 * Handles each pointer change passed to invoke. It always records the change in the motion
 * tracker. If the change is not yet consumed, it consumes it and sends its position delta to the
 * event channel, negated when inverse is set.
 */
package unnamed;

public final class FlowEmitter2 extends LambdaBase implements OneArgFunction {
   public final Object tracker;
   public final Object events;
   public final boolean inverse;

   public FlowEmitter2(Object tracker, EventSink events, boolean inverse) {
      super(1);
      this.tracker = tracker;
      this.events = events;
      this.inverse = inverse;
   }

   @Override
   public final Object invoke(Object value) {
      PointerChange change = (PointerChange)value;
      MotionTracking.addChange((MotionTracker)this.tracker, change);
      // Consumed changes still feed the tracker above but send no event.
      if (!PointerChanges.isConsumed(change)) {
         long delta = PointerChanges.positionDelta(change, false);
         // The delta is read first, then the change is marked consumed.
         change.consume();
         ((EventChannel)this.events).trySend(new DeltaEvent(this.inverse ? Offsets.times(-1.0F, delta) : delta));
      }

      return UnitValue.INSTANCE;
   }
}
