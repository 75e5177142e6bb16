/*
 * Applies window insets to a view as extra padding. Selected inset edges are added onto the view's
 * recorded initial padding, and the sum is set as relative padding. The same insets, with the
 * updated padding, are then handed to the wrapped listener.
 */
package unnamed;

import android.view.View;

import java.util.WeakHashMap;

public final class PaddingInsetsListener implements InsetsListener {
  public final Object delegate;
  public final boolean applyBottomPadding;
  public final boolean applyTopPadding;
  public final boolean applyHorizontalPadding;

  public PaddingInsetsListener() {
    Options options = new Options();
    options.flags = 4032;
    this.delegate = options;
    this.applyBottomPadding = false;
    this.applyTopPadding = false;
    this.applyHorizontalPadding = false;
  }

  @Override
  public final Insets applyInsets(View view, Insets insets, InitialPadding padding) {
    boolean isRtl;
    // Adds the bottom inset on top of the recorded bottom padding rather than replacing it.
    if (this.applyBottomPadding) {
      int bottom = padding.bottom;
      padding.bottom = insets.getBottom() + bottom;
    }
    isRtl = ViewLayout.isRtl(view);
    if (this.applyTopPadding) {
      // Under right-to-left the start inset goes onto the end padding. For example, with start 16,
      // end 8 and a start inset of 24, RTL gives end 32 while LTR gives start 40.
      if (isRtl) {
        int n = padding.end;
        padding.end = n + insets.getStart();
      } else {
        int n = padding.start;
        padding.start = n + insets.getStart();
      }
    }
    if (this.applyHorizontalPadding) {
      if (isRtl) {
        int n = padding.start;
        padding.start = n + insets.getEnd();
      } else {
        int n = padding.end;
        padding.end = n + insets.getEnd();
      }
    }
    int start = padding.start;
    int n = padding.top;
    int n2 = padding.end;
    int n3 = padding.bottom;
    WeakHashMap weakHashMap = ViewAccessibilityDelegates.delegates;
    // The padding object was changed in place, so the wrapped listener below receives these summed
    // values, not the originals.
    view.setPaddingRelative(start, n, n2, n3);

    // Hand the insets on to the wrapped listener, if there is one.
    InsetsListener insetsListener = (InsetsListener) this.delegate;
    if (insetsListener != null) {
      insets = insetsListener.applyInsets(view, insets, padding);
    }
    return insets;
  }

  public PaddingInsetsListener(boolean applyBottomPadding, boolean applyTopPadding, boolean applyHorizontalPadding, InsetsDelegate delegate) {
    this.applyBottomPadding = applyBottomPadding;
    this.applyTopPadding = applyTopPadding;
    this.applyHorizontalPadding = applyHorizontalPadding;
    this.delegate = delegate;
  }
}
