package unnamed;

/**
 * Entries are laid out as key, value pairs, so position always advances by 2.
 */
public final class ArrayValueIterator extends AlternatingArrayIterator {
    // Entries are stored as key/value pairs; this returns the value of each pair
    @Override
    public final Object next() {
        // For position 4 this returns array[5] and moves on to 6.
        int current = position;
        position = current + 2;
        return array[current + 1];
    }
}
