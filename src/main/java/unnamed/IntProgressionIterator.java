/*
 * Yields ints from a start value by a fixed step until it returns last, boxing them for the plain
 * Iterator interface; removal is refused as for a read-only collection.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator, ReadOnlyMarker {
    public final int last;
    public boolean hasNext;
    public int next;
    public final int step;

    public IntProgressionIterator(int i, int last, int step) {
        this.step = step;
        this.last = last;
        boolean z = false;
        // A positive step needs start ≤ last and a zero or negative step needs start ≥ last;
        // otherwise the range is empty.
        if (step <= 0 ? i >= last : i <= last) {
            z = true;
        }
        this.hasNext = z;
        // For an empty range next is set to last, so the first nextInt enters the last-value
        // branch and, with hasNext false, throws NoSuchElementException.
        this.next = !z ? last : i;
    }

    public final void throwReadOnly() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public final Object nextBoxed() {
        return nextInt();
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public final Object next() {
        return nextBoxed();
    }

    public final int nextInt() {
        int i = this.next;
        // Stops only on exact equality, so last must be reachable by whole steps; e.g. start 1,
        // last 7, step 3 yields 1, 4, 7.
        if (i == this.last) {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
            return i;
        }
        this.next = this.step + i;
        return i;
    }

    @Override
    public final void remove() {
        throwReadOnly();
        throw null;
    }
}
