/*
 * Continuation frame that stores the resumed result and re-enters cd8.p2 with itself.
 */
package unnamed;

public final class StateMachineContinuation extends h41 {
    public w06 state;
    public Object result;
    public int label;

    public StateMachineContinuation(f41 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label before re-entry and leaves the lower bits intact.
        this.label |= 0x80000000;
        return cd8.p2(0L, null, this);
    }
}
