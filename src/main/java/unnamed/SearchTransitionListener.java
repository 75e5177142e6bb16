/*
 * Drives a SearchView through its transition states from animator callbacks, with the mode picking
 * a show or hide sequence. Modes 0 and 2 show: on start the root layout is made visible, and on
 * end the view is marked SHOWN. Mode 1 and any other value hide: on start the view is marked
 * HIDING, and on end the root is made gone and the view is marked HIDDEN.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.google.android.material.internal.ClippableRoundedCornerLayout;
import com.google.android.material.search.SearchBar;
import com.google.android.material.search.SearchView;

public final class SearchTransitionListener extends AnimatorListenerAdapter {

    /**
     * 0 and 2 select showing; 1 and any other value select hiding.
     */
    public final int mode;
    public final SearchViewParts holder;

    public SearchTransitionListener(SearchViewParts holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        int mode = this.mode;
        SearchViewParts holder = this.holder;
        switch (mode) {
            case 0: {
                // i() runs only when g() returns false, before the state becomes SHOWN.
                boolean z = !((SearchView) holder.searchView).g();
                Object searchView = holder.searchView;
                if (z)
                    ((SearchView) searchView).i();

                ((SearchView) searchView).setTransitionState(SearchTransitionState.SHOWN);
                return;
            }
            case 1: {
                ((ClippableRoundedCornerLayout) holder.rootView).setVisibility(8);
                SearchView searchView = (SearchView) holder.searchView;
                // f() runs only when g() returns false, before the state becomes HIDDEN.
                if (!searchView.g())
                    searchView.f();

                searchView.setTransitionState(SearchTransitionState.HIDDEN);
                return;
            }
            case 2: {
                boolean z = !((SearchView) holder.searchView).g();
                Object searchView = holder.searchView;
                if (z)
                    ((SearchView) searchView).i();

                ((SearchView) searchView).setTransitionState(SearchTransitionState.SHOWN);
                return;
            }
            default: {
                ((ClippableRoundedCornerLayout) holder.rootView).setVisibility(8);
                SearchView searchView = (SearchView) holder.searchView;
                if (!searchView.g())
                    searchView.f();

                searchView.setTransitionState(SearchTransitionState.HIDDEN);
            }
        }
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        int mode = this.mode;
        SearchViewParts holder = this.holder;
        switch (mode) {
            case 0: {
                ((ClippableRoundedCornerLayout) holder.rootView).setVisibility(0);
                SearchBar searchBar = (SearchBar) holder.searchBar;
                searchBar.N0.getClass();
                View centerView = searchBar.getCenterView();
                if (centerView != null)
                    centerView.setAlpha(0.0F);

                return;
            }
            case 1:
                ((SearchView) holder.searchView).setTransitionState(SearchTransitionState.HIDING);
                return;
            case 2:
                ((ClippableRoundedCornerLayout) holder.rootView).setVisibility(0);
                ((SearchView) holder.searchView).setTransitionState(SearchTransitionState.SHOWING);
                return;
            default:
                ((SearchView) holder.searchView).setTransitionState(SearchTransitionState.HIDING);
        }
    }
}
