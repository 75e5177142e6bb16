/*
 * State for combined reading and writing. It hands the InitialBuffer's buffer and state to the
 * base class and delegates the next and previous states and both buffers to that object.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class ReadWriteState extends ReadWriteBase {

    public final InitialBuffer initial;

    public ReadWriteState(InitialBuffer initial) {
        super(initial.buffer, initial.bufferState);
        NullChecks.checkNotNull(initial, "initial");
        this.initial = initial;
    }

    @Override
    public final ReadWriteBase getNextState() { return initial.nextState; }

    @Override
    public final ByteBuffer getReadBuffer() { return initial.readBuffer; }

    @Override
    public final ReadWriteBase getPreviousState() { return initial.previousState; }

    @Override
    public final ByteBuffer getWriteBuffer() { return initial.writeBuffer; }

    /**
     * Fixed label for this state, the same for every instance.
     */
    @Override
    public final String toString() { return "Reading+Writing"; }
}
