/*
 * Performs compare-and-set on a future's listener, waiter and value fields by locking on the
 * future itself, so each swap is atomic with respect to other swaps on the same future. The
 * setters for node links and threads are plain writes with no lock.
 */
package unnamed;

public final class FutureAtomicHelper extends AtomicOps {

    @Override
    public final void setNext(WaiterNode waiter, WaiterNode next) {
        waiter.next = next;
    }

    @Override
    public final void setThread(WaiterNode waiter, Thread thread) {
        waiter.thread = thread;
    }

    @Override
    public final boolean swapListeners(SyncFuture future, ListenerNode expect, ListenerNode update) {
        synchronized (future) {
            // Compares by reference: the swap succeeds only if the field still holds the exact
            // expected object.
            if (future.listeners != expect) {
                return false;
            }
            future.listeners = update;
            return true;
        }
    }

    @Override
    public final boolean swapWaiters(SyncFuture future, WaiterNode expect, WaiterNode update) {
        synchronized (future) {
            if (future.waiters != expect) {
                return false;
            }
            future.waiters = update;
            return true;
        }
    }

    @Override
    public final boolean swapValue(SyncFuture future, Object expect, Object update) {
        synchronized (future) {
            if (future.value != expect) {
                return false;
            }
            future.value = update;
            return true;
        }
    }
}
