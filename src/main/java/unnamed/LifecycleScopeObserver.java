/*
 * Cancels a task context when its lifecycle is done. This happens at once if the state is already
 * DESTROYED at construction. Otherwise it happens when a later state change finds the state at or
 * below DESTROYED, and at that point the observer also removes itself.
 */
package unnamed;

public final class LifecycleScopeObserver extends LifecycleScopeBase implements LifecycleEventListener {
    public final AppLifecycle lifecycle;
    public final TaskContext scope;

    public LifecycleScopeObserver(AppLifecycle lifecycle, TaskContext coroutineContext) {
        NullChecks.checkParameter(lifecycle, "lifecycle");
        NullChecks.checkParameter(coroutineContext, "coroutineContext");
        this.lifecycle = lifecycle;
        this.scope = coroutineContext;
        // The constructor never registers this observer, so onStateChanged runs only after
        // something else adds it.
        if (lifecycle.getCurrentState() == LifecycleState.DESTROYED) {
            ContextJobs.cancel(coroutineContext, null);
        }
    }

    @Override
    public final TaskContext getCoroutineContext() {
        return this.scope;
    }

    @Override
    public final void onStateChanged(LifecycleHolder source, LifecycleEvent event) {
        if (this.lifecycle.getCurrentState().compareTo(LifecycleState.DESTROYED) <= 0) {
            this.lifecycle.removeObserver(this);
            ContextJobs.cancel(this.scope, null);
        }
    }
}
