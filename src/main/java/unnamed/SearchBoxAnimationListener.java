/*
 * Forwards each ValueAnimator frame to a static SearchBoxContainer handler: the show handler when
 * mode is 0, the hide handler for any other mode.
 */
package unnamed;

import android.animation.ValueAnimator;

import se.synenia.media.reader.replica.SearchBoxContainer;

public final class SearchBoxAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    public final int mode;

    public final SearchBoxContainer container;

    public SearchBoxAnimationListener(SearchBoxContainer container, int mode) {
        this.mode = mode;
        this.container = container;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        switch (mode) {
            case 0:
                SearchBoxContainer.onShowAnimatorUpdate(container, animator);
                break;
            default:
                SearchBoxContainer.onHideAnimatorUpdate(container, animator);
                break;
        }
    }
    
}
