/*
 * Offers an iterable view of a pair collection and creates a new iterator on each call, passing it
 * mode 0 or 1.
 */
package unnamed;

import java.util.Iterator;

public final class PairIterable implements Iterable, MappedMarker {
    public final PairCollection source;
    public final int kind;

    public PairIterable(PairCollection source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        int i = this.kind;
        PairCollection collection = this.source;
        // Any kind other than 0 is treated as 1.
        switch (i) {
            case 0:
                return new PairCollectionIterator(collection, 0);
            default:
                return new PairCollectionIterator(collection, 1);
        }
    }
}
