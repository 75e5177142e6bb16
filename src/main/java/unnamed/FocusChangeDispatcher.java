/*
 * Forwards a view's focus changes to one of five static methods on S7, chosen by kind, passing the
 * stored target and index along with the view and the focus flag.
 */
package unnamed;

import android.view.View;

import io.didomi.sdk.S7;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener {
    public final int kind;
    public final S7 target;
    public final int index;

    /**
     * The parameter order (target, index, kind) differs from the field order.
     */
    public FocusChangeDispatcher(S7 target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        int kind = this.kind;
        int index = this.index;
        S7 target = this.target;
        switch (kind) {
            case 0:
                S7.j(target, index, view, z);
                return;
            case 1:
                S7.f(target, index, view, z);
                return;
            case 2:
                S7.h(target, index, view, z);
                return;
            case 3:
                S7.i(target, index, view, z);
                return;
            // Kind 4 and any value outside 0 to 3 land here.
            default:
                S7.k(target, index, view, z);
                return;
        }
    }
}
