/*
 * A set view that answers membership through a FrozenMap and order and iteration through a
 * FrozenList.
 */
package unnamed;

import java.util.Iterator;

public final class ElementSet extends FrozenSet {

    public final transient FrozenList elements;

    public final transient FrozenMap map;

    public ElementSet(FrozenMap map, ArrayFrozenList list) {
        this.map = map;
        elements = list;
    }

    @Override
    public final int copyIntoArray(Object[] target) {
        return elements.copyIntoArray(target);
    }

    @Override
    public final boolean contains(Object obj) {
        // Membership means a non-null map lookup, so a key mapped to null counts as absent.
        return map.get(obj) != null;
    }

    @Override
    public final FrozenList asList() {
        return elements;
    }

    @Override
    public final Iterator iterator() {
        return elements.listIterator(0);
    }

    @Override
    public final int size() {
        // The size comes from the map, which must be a HashFrozenMap, or this cast throws
        // ClassCastException.
        return ((HashFrozenMap)map).entryCount;
    }
}
