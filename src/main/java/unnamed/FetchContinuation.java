/*
 * Continuation for FetchingDelegate.fetch. It keeps the locals fetch needs across suspension
 * points, along with a state label. On resumption invokeSuspend stores the result and calls fetch
 * again with this object.
 */
package unnamed;

public final class FetchContinuation extends SuspendLambdaBase {

    public int label;
    public final FetchingDelegate outer;
    public FetchingDelegate owner;
    public Tracker contextKey;
    public FetchResult result;
    public RequestSpec dispatcher;
    public DispatchState lock;
    public String requestName;
    public boolean isReady;
    public ChannelRef expectedType;
    public ChannelRef retryCount;
    public ChannelRef fallbackType;
    public Object suspendResult;

    public FetchContinuation(FetchingDelegate outer, SuspendContinuation uCont) {
        super(uCont);
        this.outer = outer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.suspendResult = result;
        // ORing in Integer.MIN_VALUE sets only the sign bit, so the state number in the lower bits
        // survives.
        this.label |= Integer.MIN_VALUE;
        // Apart from the continuation, every argument is null or false.
        return FetchingDelegate.fetch(outer, null, null, null, false, null, this);
    }
}
