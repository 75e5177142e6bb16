/*
 * Creates threads under one of three naming schemes chosen at construction: a numbered async-task
 * name, a numbered executor name, or a fixed name set on a thread from the JDK default factory.
 * The numbered schemes draw from an AtomicInteger starting at 1, so concurrent callers still get
 * distinct numbers.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    // Selects the naming scheme; state holds a counter or a delegate factory.
    public final int kind;
    public final Object state;

    public NamedThreadFactory(int i) {
        this.kind = i;
        if (i != 1) {
            this.state = new AtomicInteger(1);
        } else {
            this.state = new AtomicInteger(1);
        }
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (this.kind) {
            case 0:
                // The first thread is named "ModernAsyncTask #1", the next "#2", and so on.
                return new Thread(r, "ModernAsyncTask #" + ((AtomicInteger) this.state).getAndIncrement());
            case 1:
                return new Thread(r, String.format("firebase-installations-executor-%d", Integer.valueOf(((AtomicInteger) this.state).getAndIncrement())));
            default:
                Thread newThread = ((ThreadFactory) this.state).newThread(r);
                newThread.setName("ScionFrontendApi");
                return newThread;
        }
    }

    /**
     * The no-argument form selects the fixed-name scheme, kind 2.
     */
    public NamedThreadFactory() {
        this.kind = 2;
        this.state = Executors.defaultThreadFactory();
    }
}
