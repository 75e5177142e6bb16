/*
 * Exposes a publicly settable IBinder through the remote-interface asBinder contract.
 */
package unnamed;

import android.os.IBinder;

public final class BinderHolder implements RemoteInterface {
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
