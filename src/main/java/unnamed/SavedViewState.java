/*
 * A mutable holder with public fields and no behavior: offsets, size, two views, several flags,
 * helper objects and a Bundle of saved state.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

public final class SavedViewState {
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public View anchorView;
    public View contentView;
    public boolean flagK;
    public DependencyNode dependency;
    public StateListener listener;
    public ScrollHelper scroller;
    public Bundle savedState;
    public LayoutBehavior behavior;
    public boolean flagL;
    public boolean flagM;
    public boolean flagN;
    public boolean flagO;
}
