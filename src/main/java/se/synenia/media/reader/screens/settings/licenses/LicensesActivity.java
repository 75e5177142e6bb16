/*
 * Shows the bundled open_source_licenses.txt asset as HTML in a WebView, under a top bar and
 * status bar tinted with colours stored in Preferences. onCreate builds the screen, wires the home
 * button, configures the WebView and loads the text that getLicensesString reads. Leaving through
 * the home button, or after a failed read, goes through onBackPressed, which adds the slide
 * animation.
 */
package se.synenia.media.reader.screens.settings.licenses;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import se.synenia.media.reader.activity.BaseFragmentActivity;
import se.synenia.media.reader.base.R;
import se.synenia.media.reader.utils.ColorUtils;
import se.synenia.media.reader.utils.Preferences;

public class LicensesActivity extends BaseFragmentActivity {

    /**
     * Reads the asset line by line as UTF-8 and joins the lines with no separator, giving one
     * string. On an IOException the screen starts closing. Whatever was read so far, possibly
     * nothing, is still returned because the return sits in finally.
     */
    private String getLicensesString() {
        final StringBuilder stringBuilder = new StringBuilder();
        try {
            InputStream assetsInputStream;
            assetsInputStream = getAssets().open("open_source_licenses.txt");

            BufferedReader reader = new BufferedReader(new InputStreamReader(assetsInputStream, StandardCharsets.UTF_8));
            String singleLine = null;
            while ((singleLine = reader.readLine()) != null) {
                stringBuilder.append(singleLine);
            }
            reader.close();

        } catch (IOException e) {
            // no worries here, we will shortly go back anyway
            onBackPressed();
        } finally {
            return stringBuilder.toString();
        }
    }

    // User clicked the home button in the top bar
    private void onHomeButtonClick(final View view) {
        onBackPressed();
    }

    /**
     * The window uses the status bar colour only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
     * FLAG_TRANSLUCENT_STATUS cleared. The colour applied is the top bar colour passed through
     * ColorUtils.darken with 0.15.
     */
    private void setStatusBarColor(@ColorInt int color) {
        int statusColor = ColorUtils.darken(color, 0.15);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(statusColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the slide animation replaces the default transition of the closing
        // activity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(se.synenia.media.reader.R.layout.activity_licenses);

        final @ColorInt int topbarColor = Preferences.getTopbarColor(this);

        setStatusBarColor(topbarColor);
        final ConstraintLayout topBarContainerView = findViewById(se.synenia.media.reader.R.id.licenses_top_bar);
        topBarContainerView.setBackgroundColor(topbarColor);

        topBarContainerView.findViewById(se.synenia.media.reader.R.id.licenses_home_button).setOnClickListener(this::onHomeButtonClick);

        final TextView titleOfTopbar = findViewById(se.synenia.media.reader.R.id.title_label);
        final int titleTextColor = Preferences.getTopbarTextColor(this);
        titleOfTopbar.setTextColor(titleTextColor);

        final WebView webView = findViewById(se.synenia.media.reader.R.id.licenses_webview);
        final WebSettings settings = webView.getSettings();

        // The page is built only from local text, so nothing is cached, network images are blocked
        // and text is drawn at 70 percent of its normal size.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBlockNetworkImage(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(false);
        settings.setNeedInitialFocus(false);
        settings.setSaveFormData(false);
        settings.setTextZoom(70);

        webView.loadData(getLicensesString(), "text/html", "UTF-8");

    }

}
