/*
 * Pairs a lock with an atomic reference that starts as null. runWithDefaultPriority wraps a block
 * together with this runner at default priority and runs it in a scope with the given
 * continuation.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class SuspendRunner {
    public final AtomicReference pending;
    public final SuspendLock scope;

    public static Object runWithDefaultPriority(SuspendRunner suspendRunner, OneArgFunction block, SuspendContinuation continuation) {
        return ScopeBuilders.runInScope(new ExclusiveRunBlock(RunPriority.Default, suspendRunner, block, null), continuation);
    }

    public SuspendRunner() {
        AtomicReference atomicReference = new AtomicReference(null);
        scope = Clock.createLock();
        pending = atomicReference;
    }
}
