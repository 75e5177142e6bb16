package se.synenia.media.reader.activity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.viewpager.widget.ViewPager;

/** A reading screen that pages through an issue's articles. */
public abstract class TemplateReadingModeActivity extends ReadingModeActivity {
    protected ViewPager viewPager;

    /** The screen reads an issue that is on the device: the caller downloads it first. */
    protected void init() {
        if (getIssue() == null) {
            throw new IllegalStateException("The issue to read is not on the device");
        }
    }

    /** Sharing fetches a link from the server, so it needs a connection. */
    public boolean isSharingAllowed() {
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        // A missing service and no active network both count as offline.
        NetworkInfo network = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The id of the article shown, or -1. */
    public abstract int getCurrentArticleId();

    /** Shows the article's first page. */
    public abstract void setCurrentArticleId(int articleId);

    public void setCurrentPage(int currentPage, boolean smoothScroll) {
        // viewPager must be set by the subclass before this is called.
        viewPager.setCurrentItem(currentPage, smoothScroll);
    }
}
