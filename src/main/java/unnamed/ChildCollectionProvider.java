/*
 * Returns the child collection of a CollectionNode, taken from the node itself or, when
 * followParent is set, from its parent. Any missing node or collection yields the shared
 * EmptyIterable.INSTANCE rather than null.
 */
package unnamed;

import java.util.Collection;

public final class ChildCollectionProvider implements ChildProvider {
    public boolean followParent;

    public ChildCollectionProvider() {
    }

    @Override
    public final Iterable getChildren(Object value) {
        CollectionNode item = (CollectionNode) value;
        int schemaVersion = ConfigDefaults.SCHEMA_VERSION;
        boolean followParent = this.followParent;
        CollectionNode source = null;
        // In parent mode a null item leaves source null. In self mode a null item does the same,
        // since source is set to item.
        if (followParent) {
            if (item != null) {
                source = item.parent();
            }
        } else {
            source = item;
        }
        Collection c = null;
        if (source != null) {
            c = source.childCollection();
        }
        // A null childCollection() falls back to the empty iterable, so callers can always iterate
        // the result.
        return c != null ? (Iterable) c : (Iterable) EmptyIterable.INSTANCE;
    }

    public ChildCollectionProvider(boolean followParent) {
        this.followParent = followParent;
    }
}
