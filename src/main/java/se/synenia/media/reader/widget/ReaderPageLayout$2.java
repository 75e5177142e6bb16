package se.synenia.media.reader.widget;

import android.view.View;

class ReaderPageLayout$2 implements View.OnLayoutChangeListener {

    final ReaderPageLayout this$0;

    public ReaderPageLayout$2(ReaderPageLayout readerpagelayout) {
        this$0 = readerpagelayout;
    }

    @Override
    public void onLayoutChange(View view, int i, int j, int k, int l, int i1, int j1, int k1,
                               int l1) {
        // Waits for a real layout. Any earlier pending scroll is replaced, and the scroll is
        // posted so it runs after this layout pass.
        if (view.isLaidOut()) {
            view.removeOnLayoutChangeListener(this);
            if (ReaderPageLayout.getPostArticleScrolling(this$0) != null)
                this$0.removeCallbacks(ReaderPageLayout.getPostArticleScrolling(this$0));
            ReaderPageLayout.setPostArticleScrolling(this$0,
                    () -> ReaderPageLayout.requestScrollToView(this$0, view));
            this$0.post(ReaderPageLayout.getPostArticleScrolling(this$0));
        }
    }
}
