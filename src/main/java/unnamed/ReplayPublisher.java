/*
 * Shares one SubscriptionState among observers through the atomic current holder, creating it
 * lazily. subscribeActual adds each observer to the state's copy-on-write array, or sends the
 * stored terminal event at once. replayTo hands a live state to a consumer and subscribes the
 * source to it once. clearDisposed empties the holder once its state is disposed.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class ReplayPublisher extends ReplayBase {

    public final SourceSubject source;
    public final AtomicReference current;

    public ReplayPublisher(SourceSubject source) {
        this.source = source;
        this.current = new AtomicReference();
    }

    @Override
    public final void clearDisposed() {
        AtomicReference holder = current;
        Object cur = holder.get();

        if (cur != null && ((SubscriptionState) cur).isDisposed()) {
            // The compare-and-set expects cur, so a newer state installed by another thread is not
            // cleared. The loop ends once the holder no longer holds cur.
            while (!holder.compareAndSet(cur, null)) {
                Object actual = holder.get();
                if (actual != cur) break;
            }
        }
    }

    @Override
    public final void subscribeActual(ValueObserver observer) {
        AtomicReference holder = current;
        Object state;
        acquire:
        while (true) {
            Object current = holder.get();
            // Unlike replayTo, this path reuses an existing state even if it is disposed.
            if (current == null) {
                Object newState = new SubscriptionState(holder);
                while (true) {
                    if (holder.compareAndSet(current, newState)) {
                        state = newState;
                        break acquire;
                    }

                    Object actual = holder.get();
                    // Another thread installed a state first, so the outer loop rereads and adopts
                    // it.
                    if (actual != current) break;
                }
            } else {
                state = current;
                break;
            }
        }

        InnerSubscription inner = new InnerSubscription(observer, (SubscriptionState) state);
        // onSubscribe runs before the observer joins the array, so the observer can dispose early.
        observer.onSubscribe(inner);

        while (true) {
            // The state's value is either the current InnerSubscription array or the TERMINATED
            // sentinel.
            Object[] current = (Object[]) ((SubscriptionState) state).get();

            if (current == SubscriptionState.TERMINATED) {
                Throwable error = ((SubscriptionState) state).error;

                // A stored error is delivered instead of completion.
                if (error != null) {
                    observer.onError(error);
                    return;
                } else {
                    observer.onComplete();
                    return;
                }
            }

            int len = current.length;
            // With two subscribers, a three-slot array is built with inner at index 2. If the
            // compare-and-set fails after a concurrent change, the loop rereads and rebuilds.
            InnerSubscription[] newArray = new InnerSubscription[len + 1];
            System.arraycopy(current, 0, newArray, 0, len);
            newArray[len] = inner;

            if (((SubscriptionState) state).compareAndSet(current, newArray)) {
                // An observer disposed between onSubscribe and the successful add is removed
                // again.
                if (inner.isDisposed()) {
                    ((SubscriptionState) state).remove(inner);
                    return;
                }
                return;
            }
        }
    }

    @Override
    public final void replayTo(ConnectionConsumer consumer) {
        AtomicReference holder = current;
        Object state;
        acquire:
        while (true) {
            Object current = holder.get();
            // A disposed state is replaced here, so a new connection starts fresh.
            if (current == null || ((SubscriptionState) current).isDisposed()) {
                Object newState = new SubscriptionState(holder);
                while (true) {
                    if (holder.compareAndSet(current, newState)) {
                        state = newState;
                        break acquire;
                    }
                    Object actual = holder.get();
                    if (actual != current) break;
                }
            } else {
                state = current;
                break;
            }
        }

        AtomicBoolean connected = ((SubscriptionState) state).connectRequested;
        boolean alreadyConnected = connected.get();
        boolean shouldConnect = false;
        // The plain get skips the compare-and-set once connected. Only the caller that flips false
        // to true subscribes the source, once per state.
        if (!alreadyConnected && connected.compareAndSet(false, true)) {
            shouldConnect = true;
        }

        // The consumer sees the state before the source is subscribed. If it throws, fatal errors
        // go through throwIfFatal and others go to wrapOrThrow, and the source is not subscribed.
        try {
            consumer.accept(state);
        } catch (Throwable t) {
            ErrorHandling.throwIfFatal(t);
            throw ErrorWrapping.wrapOrThrow(t);
        }

        if (shouldConnect) {
            source.subscribe(state);
        }
    }
}
