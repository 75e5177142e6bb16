/*
 * Pairs the id, sort key and Bundle given to BundleBase with an extra integer kind.
 */
package unnamed;

import android.os.Bundle;

public final class BundleFlagsEntry extends BundleBase {

    public final int kind;

    public BundleFlagsEntry(int id, int sortKey, Bundle bundle, int kind) {
        super(id, sortKey, bundle);
        this.kind = kind;
    }
}
