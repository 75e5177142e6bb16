/*
 * Holds state for a suspending call: resuming stores the result, sets the sign bit of label and
 * re-enters FlowCoroutine.execute with this object as the continuation.
 */
package unnamed;

public final class SuspendContinuation2 extends SuspendLambdaBase {
   public SuspendOwner owner;
   public SuspendCollector collector;
   public boolean flag;
   public Object result;
   public int label;

   public SuspendContinuation2(SuspendContinuation continuation) {
      super(continuation);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return FlowCoroutine.execute(null, false, null, this);
   }
}
