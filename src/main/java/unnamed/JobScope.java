/*
 * Coroutine whose body is built unstarted from the given block in the constructor, with this
 * coroutine as both receiver and completion, and started cancellably only when onEnter runs.
 */
package unnamed;

public final class JobScope extends BaseCoroutine {
    public final SuspendContinuation subscription;

    public JobScope(ExecutionContext parent, SuspendFunction2 block) {
        super(parent, true, false);
        this.subscription = ErrorHandling.createUnintercepted(block, this, this);
    }

    @Override
    public final void onEnter() {
        CoroutineStarts.startCancellable(subscription, this);
    }
}
