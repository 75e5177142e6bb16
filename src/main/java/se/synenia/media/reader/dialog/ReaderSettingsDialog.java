/*
 * Builds and runs the reader's settings dialog, where the user sets text size, line spacing, line
 * width, colour mode, font and text-to-speech. The default shared preferences are the only state
 * these settings share. onCreateView inflates the layout and setUpView wires each control to a
 * static handler. A handler calls a private setter, which stores the value and refreshes its
 * on-screen indicator, and then calls postChangedEvent. postChangedEvent queues a
 * ReaderTextSettingsChangedEvent built by reading the current values back through getValues. A
 * colour-mode change repaints the whole dialog through updateAppearance, and onResume subscribes
 * to voice updates so the voice button follows the current TTS voice.
 */
package se.synenia.media.reader.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Arrays;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.activity.ArticleReaderActivity;
import se.synenia.media.reader.base.generic.extension.HtmlKt;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.config.AppVariantConfigProvider;
import se.synenia.media.reader.event.ReaderTextSettingsChangedEvent;
import se.synenia.media.reader.model.DisplayMode;
import se.synenia.media.reader.model.ReaderSettingsValues;
import se.synenia.media.reader.screens.voiceselect.VoiceSelectActivity;
import se.synenia.media.reader.talkbackmanager.TalkbackManagerKt;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ArticleFonts;
import se.synenia.media.reader.utils.Preferences;
import se.synenia.tts.TtsService;
import se.synenia.tts.Voice;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import autodispose2.AutoDispose;
import autodispose2.ObservableSubscribeProxy;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.google.android.material.color.MaterialColors;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import timber.log.Timber;

import unnamed.TtsManager;
import unnamed.VoiceState;

/**
 * Shown as a dialog fragment styled by ReaderSettingStyle. dialogView and prefs are set in
 * onCreateView, and ttsButton near the end of setUpView. The instance helpers that touch views or
 * write preferences need these fields, so they can only run after view creation.
 */
public class ReaderSettingsDialog extends DialogFragment {

    public static final String TAG = ReaderSettingsDialog.class.getSimpleName();

    /**
     * Index into textSizesFactor of the default factor. Index 9 holds 1.00, so when nothing is
     * stored the text is shown at 100%.
     */
    private static final int TEXT_SIZE_FACTOR_DEFAULT_INDEX = 9;
    /**
     * Line spacing is clamped by setLineSpacing to this 1..3 range and moves by one 0.1 step per
     * press. The indicator shows tenths as percent, so 1.0 becomes 1.1 and is shown as 110%.
     */
    private static final float LINESPACING_MIN = 1f;
    private static final float LINESPACING_MAX = 3f;
    private static final float LINESPACING_DEFAULT = 1f;
    private static final float LINESPACING_STEP = 0.1f;

    @Deprecated
    private static final String SETTING_TEXT_SIZE = "text_size";
    /**
     * Keys in the default shared preferences. The static getters and getValues read the same keys
     * the setters write, so renaming a key stops values already stored under the old name from
     * being read.
     */
    private static final String SETTING_TEXT_SIZE_FACTOR = "text_size_factor";
    private static final String SETTING_LINE_SPACING = "line_spacing";
    private static final String SETTING_LINE_WIDTH = "line_width";
    private static final String SETTING_TTSENABLED = "tts_enabled";
    private static final String SETTING_DISPLAY_MODE_INDEX = "display_mode_index";
    private static final String SETTING_FONT = "font";

    /**
     * Voice button, assigned in setUpView and restyled by updateCurrentVoice each time the voice
     * stream emits.
     */
    private Button ttsButton;
    private View dialogView;
    private SharedPreferences prefs;
    /**
     * Lifecycle scope for AutoDispose. The voice subscription made in onResume is disposed by it
     * at the matching pause.
     */
    protected AndroidLifecycleScopeProvider scope = AndroidLifecycleScopeProvider.from(this);

    /**
     * Starts from the stored spacing, not from the indicator text, adds one step and lets
     * setLineSpacing clamp the result. For example, a stored 2.95 becomes 3.05 and is saved as
     * 3.0.
     */
    public static void onLineSpacingIncrease(ReaderSettingsDialog dialog, Context context, View v) {
        dialog.setLineSpacing(getLineSpacing(context) + LINESPACING_STEP);
        dialog.postChangedEvent();
    }

    public static void onLineSpacingDecrease(ReaderSettingsDialog dialog, Context context, View v) {
        dialog.setLineSpacing(getLineSpacing(context) - LINESPACING_STEP);
        dialog.postChangedEvent();
    }

    /**
     * Line width moves in steps of 5 percentage points and setLineWidth clamps it to 10..100. From
     * the default 80 one press stores 75, and a press at 10 keeps 10.
     */
    public static void onLineWidthDecrease(ReaderSettingsDialog dialog, Context context, View v) {
        dialog.setLineWidth(getLineWidth(context) - 5);
        dialog.postChangedEvent();
    }

    /**
     * Broadcasts the current values without changing any of them. The TTS switch listener queues
     * it when its state changes.
     */
    public static void onTextSettingChanged(ReaderSettingsDialog dialog) {
        dialog.postChangedEvent();
    }

    /**
     * Static entry used from a Runnable posted when the theme tab opens, to redraw the stroke that
     * marks the selected colour-mode button.
     */
    public static void refreshDisplayModeButtons(ReaderSettingsDialog dialog) {
        dialog.updateDisplayModeButtons();
    }

    public static void onLineWidthIncrease(ReaderSettingsDialog dialog, Context context, View v) {
        dialog.setLineWidth(getLineWidth(context) + 5);
        dialog.postChangedEvent();
    }

    /**
     * Tab clicks only switch the visible container and store nothing. setUpView shows the text
     * tab, so each newly created view starts on that tab.
     */
    public static void onThemeTabClick(ReaderSettingsDialog dialog, View v) {
        dialog.updateTabView(READER_SETTINGS_TAB.THEME);
    }

    /**
     * Snaps the stored factor to its nearest table entry, then steps one index down, stopping at
     * 0. For example, a stored 1.00 is index 9, so 0.91 is stored. Snapping first means a stored
     * factor that is not in the table still moves to a neighbouring table value.
     */
    public static void onTextSizeDecrease(ReaderSettingsDialog dialog, Context context, View v) {
        int index = Math.max(0, getClosestTextSizeFactorIndex(getTextSizeFactor(context)) - 1);
        dialog.setTextSizeFactor(textSizesFactor[index]);
        dialog.postChangedEvent();
    }

    /**
     * Reads all values back from preferences instead of passing the one that changed, so every
     * event carries a full snapshot. They are read through the dialog's Context at the moment the
     * queued call runs.
     */
    public static void broadcastTextSettings(ReaderSettingsDialog dialog) {
        ReaderSettingsValues values = ReaderSettingsDialog.getValues(dialog.getContext());
        EventBus.getDefault().post(new ReaderTextSettingsChangedEvent(values));
    }

    /**
     * Steps one entry up from the nearest match, capped at the last index. For example, 1.00
     * becomes 1.09, while 9.09 stays 9.09.
     */
    public static void onTextSizeIncrease(ReaderSettingsDialog dialog, Context context, View v) {
        int index = Math.min(textSizesFactor.length - 1, getClosestTextSizeFactorIndex(getTextSizeFactor(context)) + 1);
        dialog.setTextSizeFactor(textSizesFactor[index]);
        dialog.postChangedEvent();
    }

    /**
     * The dialog's two tabs. updateTabView shows the container of the chosen tab and hides the
     * other.
     */
    public enum READER_SETTINGS_TAB {
        TEXT,
        THEME
    }

    /**
     * Allowed text size factors in ascending order. getClosestTextSizeFactorIndex binary-searches
     * this array, so any new entry must keep it sorted, and the default index must keep pointing
     * at the intended value. The indicator shows a factor as a rounded percentage, for example
     * 0.36 as 36%.
     */
    private static final float[] textSizesFactor = new float[]{
            0.36f,
            0.41f,
            0.45f,
            0.50f,
            0.54f,
            0.64f,
            0.73f,
            0.82f,
            0.91f,
            1.00f,
            1.09f,
            1.27f,
            1.45f,
            1.64f,
            1.82f,
            2.09f,
            2.36f,
            2.64f,
            2.91f,
            3.27f,
            3.64f,
            4.09f,
            4.54f,
            5.00f,
            5.45f,
            6.36f,
            7.27f,
            8.18f,
            9.09f,
    };

    public static void onOpenTtsSettingsClick(ReaderSettingsDialog dialog, View view) {
        dialog.openTtsSettings();
    }

    public static void onTextTabClick(ReaderSettingsDialog dialog, View v) {
        dialog.updateTabView(READER_SETTINGS_TAB.TEXT);
    }

    /**
     * Opens a new TtsModalDialog on the given activity. The clicked view is not used.
     */
    public static void showTtsModal(FragmentActivity activity, View view) {
        new TtsModalDialog().show(activity);
    }

    /**
     * Stores the font index first, then marks the clicked button selected and redraws every font
     * row, then broadcasts. updateFontButtons also resets the rows that are no longer selected.
     * The index is the row's position, as set up by setUpFontButtons.
     */
    public static void onFontButtonClick(ReaderSettingsDialog dialog, int index, MaterialButton button, View v) {
        DisplayMode displayMode = getDisplayMode(dialog.getContext());
        Preferences.setFontIndex(index);
        dialog.updateSelectableButtonAppearance(Boolean.TRUE, displayMode, button);
        dialog.updateFontButtons(index);
        dialog.postChangedEvent();
    }

    /**
     * The stored index falls back to NORMAL's index when nothing has been saved yet.
     */
    public static DisplayMode getDisplayMode(Context context) {
        return DisplayMode.fromIndex(getDisplayModeIndex(context));
    }

    /**
     * Each static getter opens the default shared preferences itself. This lets getValues and the
     * handlers work from any Context, not only from a dialog whose prefs field is set.
     */
    private static float getLineSpacing(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat(SETTING_LINE_SPACING, LINESPACING_DEFAULT);
    }

    /**
     * Stored as a whole percentage. setLineWidth keeps it within 10..100, and the default is 80.
     */
    private static int getLineWidth(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(SETTING_LINE_WIDTH, 80);
    }

    /**
     * Defaults to the factor at TEXT_SIZE_FACTOR_DEFAULT_INDEX, which is 1.00.
     */
    private static float getTextSizeFactor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getFloat(SETTING_TEXT_SIZE_FACTOR, textSizesFactor[TEXT_SIZE_FACTOR_DEFAULT_INDEX]);
    }

    private static int getDisplayModeIndex(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(SETTING_DISPLAY_MODE_INDEX, DisplayMode.NORMAL.getIndex());
    }

    /**
     * Line width is turned from a whole percentage into a fraction here, so a stored 80 becomes
     * 0.8; the other preference values are passed as stored. The typeface comes from ArticleFonts,
     * not from these preferences.
     */
    public static ReaderSettingsValues getValues(Context context) {
        DisplayMode displayMode = getDisplayMode(context);
        return new ReaderSettingsValues(
                getTextSizeFactor(context),
                getLineSpacing(context),
                getLineWidth(context) / 100f,
                displayMode,
                isTtsEnabled(context),
                ArticleFonts.getCurrentTypeface());
    }

    /**
     * When no choice has been stored, the app variant's configuration supplies the default.
     */
    private static boolean isTtsEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(
                SETTING_TTSENABLED, AppVariantConfigProvider.INSTANCE.getConfig().isTtsEnabledByDefault());
    }

    /**
     * The style is set here, before the dialog is created, because setStyle only takes effect when
     * called before that point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.ReaderSettingStyle);
    }

    /**
     * Closes the dialog on the Escape key-down while either tab button has focus, so keyboard
     * users can leave it. Returning true consumes that event. Every other key, and the Escape
     * key-up, returns false and passes through.
     */
    private void setupAccessibilityCloseListener(View settingTabText, View settingTabTheme) {
        View.OnKeyListener closeOnEsc = (v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ESCAPE) {
                dismiss();
                return true;
            }
            return false;
        };

        settingTabTheme.setOnKeyListener(closeOnEsc);
        settingTabText.setOnKeyListener(closeOnEsc);
    }

    /**
     * Order matters here. dialogView and prefs must be set before setUpView, which reads views
     * from dialogView throughout and whose setters write through prefs. setDialogPosition relies
     * on the dialog already existing at this point of the fragment's lifecycle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.dialog_reader_text_settings, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        setDialogPosition();
        setUpView();
        return dialogView;
    }

    /**
     * Subscribes each time the fragment resumes, and the scope disposes the subscription at the
     * matching pause. Updates are moved to the main thread because updateCurrentVoice changes
     * views.
     */
    @Override
    public void onResume() {
        super.onResume();
        Observable<VoiceState> request =
                TtsManager.getInstance().voiceUpdates.observeOn(AndroidSchedulers.mainThread());
        ((ObservableSubscribeProxy<VoiceState>) AutoDispose.<VoiceState>autoDisposable(scope).apply(request)).subscribe((event) -> {
            updateCurrentVoice(((VoiceState) event).voice);
        });
    }

    /**
     * With no voice, or a system voice while an activity is attached, the button becomes a
     * clickable, focusable control in the primary colour that opens the TTS modal. Any other voice
     * turns it into a label that cannot be clicked or focused, drawn in the menu text colour. The
     * text is the voice's name when there is one, and the default button string otherwise.
     */
    private void updateCurrentVoice(Voice voice) {
        FragmentActivity activity = getActivity();
        if (voice == null || (voice.isSystemVoice() && activity != null)) {
            ttsButton.setOnClickListener(v -> showTtsModal(activity, v));
            // Uses the theme's colorPrimary, falling back to the primary_color resource when the
            // theme does not define it.
            int colorPrimary = androidx.appcompat.R.attr.colorPrimary;
            int primaryColor = ContextCompat.getColor(ttsButton.getContext(), se.synenia.media.reader.base.R.color.primary_color);
            ttsButton.setTextColor(MaterialColors.getColor(ttsButton.getContext(), colorPrimary, primaryColor));
            ttsButton.setClickable(true);
            ttsButton.setFocusable(true);
        } else {
            ttsButton.setOnClickListener(null);
            ttsButton.setTextColor(ContextCompat.getColor(ttsButton.getContext(), R.color.menu_item_textcolor_light));
            ttsButton.setClickable(false);
            ttsButton.setFocusable(false);
        }
        if (voice != null) {
            ttsButton.setText(voice.getName());
        } else {
            ttsButton.setText(se.synenia.media.reader.base.R.string.tts_voice_button);
        }
    }

    /**
     * Wires every control to its handler and paints the dialog from the stored values; it runs
     * once for each view creation. ttsButton is only assigned partway through, so
     * updateCurrentVoice must not run before this method has finished.
     */
    public void setUpView() {
        // Lato is applied first to every TextView in the tree, including buttons and the switch.
        // The later setTypeface calls on the TTS labels, the voice button and the font buttons
        // override it.
        final Typeface latoTypeface = Font.LATO.getTypeface(dialogView.getContext(), FontWeight.REGULAR);
        forAllTextViews((ViewGroup) dialogView, (textView) -> applyTypeface(latoTypeface, textView));

        Context context = getContext();
        FragmentActivity activity = getActivity();
        SwitchCompat ttsSwitch = dialogView.findViewById(R.id.tts_switch);
        // Only inside the article reader is TTS checked against the voices that exist. Elsewhere
        // the switch just mirrors the stored setting, and its enabled state stays as the layout
        // defines it.
        if (activity instanceof ArticleReaderActivity) {
            boolean ttsWorks = TtsService.getVoices().length != 0;

            // if tts doesn't work, always display tts as off, even if prefs say otherwise.
            // switch will be disabled
            ttsSwitch.setChecked(ttsWorks && isTtsEnabled(context));
            ttsSwitch.setEnabled(ttsWorks);
        } else {
            ttsSwitch.setChecked(isTtsEnabled(context));
        }

        // The handlers read the current stored value through the Context captured here, so they
        // act on preferences, not on the indicator text.
        dialogView.findViewById(R.id.text_size_decrease).setOnClickListener(l -> onTextSizeDecrease(this, context, l));
        dialogView.findViewById(R.id.text_size_increase).setOnClickListener(l -> onTextSizeIncrease(this, context, l));
        dialogView.findViewById(R.id.line_height_decrease).setOnClickListener(l ->  onLineSpacingDecrease(this, context, l));
        dialogView.findViewById(R.id.line_height_increase).setOnClickListener(l ->  onLineSpacingIncrease(this, context, l));
        dialogView.findViewById(R.id.line_width_decrease).setOnClickListener(l -> onLineWidthDecrease(this, context, l));
        dialogView.findViewById(R.id.line_width_increase).setOnClickListener(l -> onLineWidthIncrease(this, context, l));

        View settingTabText = dialogView.findViewById(R.id.setting_tab_button_text);
        View settingTabTheme = dialogView.findViewById(R.id.setting_tab_button_theme);
        TalkbackManagerKt.applyTabRole(settingTabText);
        TalkbackManagerKt.applyTabRole(settingTabTheme);
        // The text tab is shown before the tab click listeners are attached, so every new view
        // opens on it.
        updateTabView(READER_SETTINGS_TAB.TEXT);
        settingTabText.setOnClickListener(l -> onTextTabClick(this, l));
        settingTabTheme.setOnClickListener(l -> onThemeTabClick(this, l));
        setupAccessibilityCloseListener(settingTabText, settingTabTheme);

        // The listener is attached only after setChecked above, so setting the initial state
        // neither stores a value nor broadcasts.
        ttsSwitch.setOnCheckedChangeListener((ig, isChecked) -> {
            Dispatch.async.main(() -> onTextSettingChanged(this));
            setTtsEnabled(isChecked);
        });

        // Every colour-mode button is painted in its own mode's colours, whatever the current mode
        // is, so each button previews its mode. The content description joins the general colour
        // label and the mode's name.
        int displayModeIndex = getDisplayModeIndex(dialogView.getContext());
        for (DisplayMode displayModeEntry : DisplayMode.values()) {
            MaterialButton materialButton = dialogView.findViewById(displayModeEntry.getButtonId());
            updateButtonBackground(materialButton, displayModeEntry.getColor(DisplayMode.ColorType.backgroundColor, context));
            materialButton.setTypeface(latoTypeface);
            materialButton.setTextColor(displayModeEntry.getColor(DisplayMode.ColorType.foregroundColor, getContext()));
            String colorDescription = getString(se.synenia.media.reader.base.R.string.reader_color);
            materialButton.setContentDescription(colorDescription + " " + getString(displayModeEntry.getNameRef()));
        }

        // The stored mode's button is checked before the listener is added, so restoring the
        // selection neither rewrites the preference nor broadcasts.
        MaterialButtonToggleGroup displayModeButtonGroup = (MaterialButtonToggleGroup) dialogView.findViewById(R.id.display_mode_container);
        DisplayMode selectedDisplayModeButton = DisplayMode.fromIndex(displayModeIndex);
        if (selectedDisplayModeButton != null) {
            displayModeButtonGroup.check(selectedDisplayModeButton.getButtonId());
        }

        // Only the checked side of a toggle is handled; unchecking the previous button also fires
        // this listener and is ignored. A button id that maps to no mode is logged and leaves
        // preferences untouched.
        MaterialButtonToggleGroup.OnButtonCheckedListener checker = (group, checkedId, isChecked) -> {
            if (isChecked) {
                DisplayMode displayMode = DisplayMode.fromButtonId(checkedId);
                if (displayMode != null) {
                    setDisplayModeIndex(displayMode.getIndex());
                    postChangedEvent();
                } else {
                    Timber.w("No display mode for button %d", checkedId);
                }
            }
        };
        displayModeButtonGroup.addOnButtonCheckedListener(checker);

        // The TTS labels and the voice button use the app font instead of the Lato applied above.
        Typeface appTypeface = Font.app.getTypeface(dialogView.getContext(), FontWeight.REGULAR);
        ((TextView) dialogView.findViewById(R.id.tts_label)).setTypeface(appTypeface);
        ((TextView) dialogView.findViewById(R.id.tts_voice_label)).setTypeface(appTypeface);
        ttsButton = ((Button) dialogView.findViewById(R.id.tts_voice_button));
        TextView changeVoiceButton = ((TextView) dialogView.findViewById(R.id.change_voice_button));

        // The variant configuration decides whether the link to the voice selection screen is
        // shown. GONE means it takes no space when hidden.
        if (AppVariantConfigProvider.INSTANCE.getConfig().getShowVoiceSelectPage()) {
            changeVoiceButton.setVisibility(View.VISIBLE);
        } else {
            changeVoiceButton.setVisibility(View.GONE);
        }


        int colorPrimary = androidx.appcompat.R.attr.colorPrimary;
        int primaryColor = ContextCompat.getColor(changeVoiceButton.getContext(), se.synenia.media.reader.base.R.color.primary_color);
        // RGB part only, as an HTML hex colour
        String colorHex = String.format("#%06X", 0xFFFFFF & (MaterialColors.getColor(changeVoiceButton.getContext(), colorPrimary, primaryColor)));
        // The string resource takes the colour as a format argument and is parsed as HTML. For
        // example, an opaque 0xFF1E88E5 is masked to 0x1E88E5 and formatted as #1E88E5.
        changeVoiceButton.setText(HtmlKt.fromHtml(
                getString(se.synenia.media.reader.base.R.string.open_settings_to_change_voice, colorHex)
        ));
        changeVoiceButton.setOnClickListener(l -> onOpenTtsSettingsClick(this, l));

        // Indicators, font buttons and colours come last. updateAppearance also restyles the font
        // rows, so setUpFontButtons must create them before it runs.
        ttsButton.setTypeface(appTypeface);
        updateIndicators();
        setUpFontButtons();
        updateAppearance(DisplayMode.fromIndex(displayModeIndex));
    }

    private void openTtsSettings() {
        Intent intent = new Intent(getContext(), VoiceSelectActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Queues the broadcast on the main thread through Dispatch instead of sending it inline. The
     * values are read from preferences when the queued call runs.
     */
    private void postChangedEvent() {
        Dispatch.async.main(() -> broadcastTextSettings(this));
    }

    /**
     * Anchors the window to the top centre, lets a touch outside close the dialog, and sets the
     * slide animation. The changed attributes are written back with setAttributes so they are
     * applied.
     */
    private void setDialogPosition() {
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(true);
        final Window window = dialog.getWindow();

        window.setGravity(Gravity.TOP | Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        params.windowAnimations = se.synenia.media.reader.base.R.style.DialogSlideAnimationDownToUp;
        window.setAttributes(params);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. That
     * means the getDisplayMode calls made inside updateAppearance already see the new index.
     */
    private void setDisplayModeIndex(int index) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(SETTING_DISPLAY_MODE_INDEX, index);
        edit.apply();

        updateAppearance(DisplayMode.fromIndex(index));
    }

    /**
     * Stores the factor as given, with no clamping. Both callers pass only entries taken from
     * textSizesFactor.
     */
    private void setTextSizeFactor(float textSizeFactor) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat(SETTING_TEXT_SIZE_FACTOR, textSizeFactor);
        edit.apply();

        updateTextSizeIndicator(textSizeFactor);
    }

    /**
     * Clamps to 10..100 before storing, so the stored value and the indicator always agree. For
     * example, 105 is stored and shown as 100%.
     */
    private void setLineWidth(int lineWidth) {
        SharedPreferences.Editor edit = prefs.edit();
        lineWidth = clamp(lineWidth, 10, 100);
        edit.putInt(SETTING_LINE_WIDTH, lineWidth);
        edit.apply();

        updateLineWidthIndicator(lineWidth);
    }

    /**
     * Only stores the flag. The switch already shows the state, so no indicator needs refreshing.
     */
    private void setTtsEnabled(boolean enabled) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(SETTING_TTSENABLED, enabled);
        edit.apply();
    }

    /**
     * Clamps to LINESPACING_MIN..LINESPACING_MAX before storing. For example, 0.9 is saved as 1.0
     * and shown as 100%.
     */
    private void setLineSpacing(float spacing) {
        SharedPreferences.Editor edit = prefs.edit();
        spacing = (spacing < LINESPACING_MIN) ? LINESPACING_MIN : spacing;
        spacing = (spacing > LINESPACING_MAX) ? LINESPACING_MAX : spacing;
        edit.putFloat(SETTING_LINE_SPACING, spacing);
        edit.apply();

        updateLineSpacingIndicator(spacing);
    }

    /**
     * Inflates one row for each name in article_fonts_display_name and loads the font found at the
     * same position in article_fonts_id. The id array must therefore have at least as many
     * entries, in the same order. Each row's tag and click index is its position, which is the
     * value Preferences.setFontIndex stores.
     */
    private void setUpFontButtons() {
        LinearLayout fontButtonContainer = dialogView.findViewById(R.id.font_buttons_container);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<String> fontFamilyNames = getFontFamilyNames();
        TypedArray typefaceValues = getFontFamilyIds();

        for (int i = 0; i < fontFamilyNames.size(); i++) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.font_button_layout, fontButtonContainer, false);
            view.setTag(i);
            TextView textView = view.findViewById(R.id.font_select_text);
            String displayText = fontFamilyNames.get(i);
            textView.setText(displayText);

            MaterialButton button = view.findViewById(R.id.font_select_button);
            Typeface typeface = ResourcesCompat.getFont(textView.getContext(), typefaceValues.getResourceId(i, 0));
            button.setTypeface(typeface);
            button.setContentDescription(getString(se.synenia.media.reader.base.R.string.change_font_to, displayText));
            final int fontIndex = i;
            button.setOnClickListener(l -> onFontButtonClick(this, fontIndex, button, l));

            fontButtonContainer.addView(view);
        }

        HorizontalScrollView scrollView = dialogView.findViewById(R.id.font_buttons_scrollview);
        int fontButtonContainerWidth = fontButtonContainer.getWidth();
        if (scrollView.getWidth() > fontButtonContainerWidth) {
            LinearLayout.LayoutParams fontButtonLayoutParams = (LinearLayout.LayoutParams) fontButtonContainer.getLayoutParams();
            scrollView.setLayoutParams(fontButtonLayoutParams);
        }
    }

    /**
     * Callback for forAllTextViews, called once for each TextView found.
     */
    public interface OnTextView {
        void onTextView(TextView textView);
    }

    /**
     * Depth-first walk over the tree. A TextView is passed to the callback and not searched
     * further, and any other ViewGroup is searched recursively. Buttons and switches are
     * TextViews, so they are passed to the callback too.
     */
    private void forAllTextViews(ViewGroup viewGroup, OnTextView onTextView) {
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof TextView)
                onTextView.onTextView((TextView) view);
            else if (view instanceof ViewGroup)
                forAllTextViews((ViewGroup) view, onTextView);
        }
    }

    public static void applyTypeface(Typeface typeface, TextView textView) {
        textView.setTypeface(typeface);
    }

    /**
     * Repaints every themed part of the dialog for the given mode: the container, tab buttons, tab
     * indicators, the six step buttons, labels, voice button, switch tints, colour-mode strokes
     * and font rows. It runs at setup and after each mode change, so any newly themed view has to
     * be added here to follow mode switches.
     */
    private void updateAppearance(DisplayMode displayMode) {
        // Get Dialog colors
        int backgroundColor = displayMode.getColor(DisplayMode.ColorType.dialogBackgroundColor, getContext());
        dialogView.findViewById(R.id.setting_dialog_container).setBackgroundColor(backgroundColor);

        TextView menuChapterTextView = dialogView.findViewById(R.id.setting_tab_button_text);
        menuChapterTextView.setBackground(tabBackground(displayMode));
        int colorDimStandout = displayMode.getColor(DisplayMode.ColorType.foregroundColor, getContext());
        menuChapterTextView.setTextColor(colorDimStandout);

        TextView menuSearchTextView = dialogView.findViewById(R.id.setting_tab_button_theme);
        menuSearchTextView.setBackground(tabBackground(displayMode));
        menuSearchTextView.setTextColor(colorDimStandout);

        int accentColor = displayMode.getColor(DisplayMode.ColorType.accentColor, getContext());
        dialogView.findViewById(R.id.setting_tab_indicator_text).setBackgroundColor(accentColor);
        dialogView.findViewById(R.id.setting_tab_indicator_theme).setBackgroundColor(accentColor);

        // Get Button colors
        ImageButton textSizeDecrease = dialogView.findViewById(R.id.text_size_decrease);
        updateButtonColors(textSizeDecrease, displayMode);
        ImageButton textSizeIncrease = dialogView.findViewById(R.id.text_size_increase);
        updateButtonColors(textSizeIncrease, displayMode);
        ImageButton lineSpacingDecrease = dialogView.findViewById(R.id.line_height_decrease);
        updateButtonColors(lineSpacingDecrease, displayMode);
        ImageButton lineSpacingIncrease = dialogView.findViewById(R.id.line_height_increase);
        updateButtonColors(lineSpacingIncrease, displayMode);
        ImageButton lineWidthDecrease = dialogView.findViewById(R.id.line_width_decrease);
        updateButtonColors(lineWidthDecrease, displayMode);
        ImageButton lineWidthIncrease = dialogView.findViewById(R.id.line_width_increase);
        updateButtonColors(lineWidthIncrease, displayMode);

        // Get Texts colors
        TextView textSizeIndicator = dialogView.findViewById(R.id.text_size_indicator);
        textSizeIndicator.setTextColor(colorDimStandout);
        TextView lineHeightIndicator = dialogView.findViewById(R.id.line_height_indicator);
        lineHeightIndicator.setTextColor(colorDimStandout);
        TextView lineWidthIndicator = dialogView.findViewById(R.id.line_width_indicator);
        lineWidthIndicator.setTextColor(colorDimStandout);
        TextView ttsMessage = dialogView.findViewById(R.id.tts_label);
        ttsMessage.setTextColor(colorDimStandout);
        TextView ttsVoiceMessage = dialogView.findViewById(R.id.tts_voice_label);
        ttsVoiceMessage.setTextColor(colorDimStandout);
        TextView changeVoiceMessage = dialogView.findViewById(R.id.change_voice_button);
        changeVoiceMessage.setTextColor(colorDimStandout);
        TextView displayModeWhiteLabel = dialogView.findViewById(R.id.display_mode_white_label);
        displayModeWhiteLabel.setTextColor(colorDimStandout);
        TextView displayModeInvertedLabel = dialogView.findViewById(R.id.display_mode_inverted_label);
        displayModeInvertedLabel.setTextColor(colorDimStandout);
        TextView displayModeSepiaLabel = dialogView.findViewById(R.id.display_mode_sepia_label);
        displayModeSepiaLabel.setTextColor(colorDimStandout);

        Button ttsVoiceButton = dialogView.findViewById(R.id.tts_voice_button);
        ttsVoiceButton.setTextColor(accentColor);

        SwitchCompat ttsSwitch = dialogView.findViewById(R.id.tts_switch);

        // The thumb uses the accent colour when checked and white otherwise. The empty state set
        // must come last, because a ColorStateList uses the first entry that matches.
        Drawable thumbDrawable = ttsSwitch.getThumbDrawable();
        int[] colors = new int[]{accentColor, Color.WHITE};
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        DrawableCompat.setTintList(thumbDrawable, colorStateList);

        Drawable trackDrawable = ttsSwitch.getTrackDrawable();
        // The track uses the accent at 85% of its alpha when checked, so an opaque alpha of 255
        // becomes 217. When unchecked it uses a fixed colour.
        int[] colors2 = new int[]{adjustAlpha(accentColor, 0.85f), Color.rgb(176, 175, 175)};
        int[][] states2 = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };
        ColorStateList colorStateList2 = new ColorStateList(states2, colors2);
        DrawableCompat.setTintList(trackDrawable, colorStateList2);

        // Get Button colors
        updateDisplayModeButtons();
        // Both calls read the mode from preferences rather than from the parameter. They match
        // because each caller derives the parameter from the stored index, and setDisplayModeIndex
        // stores it before calling here.
        updateFontButtons(Preferences.getFontIndex());
    }

    /**
     * Selection is shown only by the stroke: the accent border colour for the selected mode, and a
     * fully transparent stroke (colour 0) for the others. The fill is always the mode's own
     * background colour.
     */
    public void updateDisplayModeView(DisplayMode displayMode, boolean isSelected) {
        MaterialButton materialButton = dialogView.findViewById(displayMode.getButtonId());
        updateButtonBackground(materialButton, displayMode.getColor(DisplayMode.ColorType.backgroundColor, getContext()));
        if (isSelected) {
            materialButton.setStrokeColorResource(se.synenia.media.reader.base.R.color.accent_border_color);
        } else {
            materialButton.setStrokeColor(ColorStateList.valueOf(0));
        }
    }

    /**
     * Sets a flat fill and a grey ripple. The parameter is a colour value, not a ColorType.
     */
    private void updateButtonBackground(MaterialButton materialButton, int colorType) {
        materialButton.setBackgroundColor(colorType);
        materialButton.setRippleColor(ColorStateList.valueOf(Color.GRAY));
    }

    /**
     * Wraps the drawable for DrawableCompat tinting, applies the tint, then unwraps it. A null
     * drawable is returned as null, so an ImageButton without an image keeps none.
     */
    private Drawable tintDrawable(Drawable drawable, int colorType) {
        if (drawable == null) return null;

        drawable = DrawableCompat.wrap(drawable);

        DrawableCompat.setTint(drawable, colorType);

        drawable = DrawableCompat.unwrap(drawable);
        return drawable;
    }

    /**
     * Scales only the alpha channel and rounds the result, keeping the RGB channels. For example,
     * alpha 255 with factor 0.85 gives 216.75, which rounds to 217.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * A new drawable is built for each tab view. The focused state is added first because the
     * first matching state wins, which gives keyboard focus a visible shade over the bar colour.
     */
    private StateListDrawable tabBackground(DisplayMode displayMode) {
        int backgroundColor = displayMode.getColor(DisplayMode.ColorType.barBackgroundColor, getContext());
        int focusColor = createFocusColor(backgroundColor);

        StateListDrawable tabBackground = new StateListDrawable();
        tabBackground.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(focusColor));
        tabBackground.addState(new int[]{}, new ColorDrawable(backgroundColor));

        return tabBackground;
    }

    /**
     * The weighted brightness 0.299R + 0.587G + 0.114B decides the direction. Colours below 128
     * are lightened by 20 per channel and the rest darkened by 20, each channel clamped to 0..255
     * and alpha kept. For example, (40, 40, 40) becomes (60, 60, 60) and (250, 250, 250) becomes
     * (230, 230, 230).
     */
    private int createFocusColor(int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        double brightness = (0.299 * r + 0.587 * g + 0.114 * b);
        return brightness < 128
                ? Color.argb(a, clamp(r + 20, 0, 255), clamp(g + 20, 0, 255), clamp(b + 20, 0, 255))
                : Color.argb(a, clamp(r - 20, 0, 255), clamp(g - 20, 0, 255), clamp(b - 20, 0, 255));
    }

    /**
     * Uses the same focus scheme as tabBackground for the six step buttons, and also tints each
     * icon with the mode's foreground colour.
     */
    private void updateButtonColors(ImageButton button, DisplayMode displayMode) {
        int backgroundColor = displayMode.getColor(DisplayMode.ColorType.barBackgroundColor, getContext());
        int focusColor = createFocusColor(backgroundColor);

        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(focusColor));
        stateDrawable.addState(new int[]{}, new ColorDrawable(backgroundColor));
        button.setBackground(stateDrawable);

        Drawable drawable = button.getDrawable();

        drawable = tintDrawable(drawable, displayMode.getColor(DisplayMode.ColorType.foregroundColor, getContext()));


        button.setImageDrawable(drawable);
    }

    /**
     * Both bounds are inclusive, and the result is only meaningful when min <= max.
     */
    private int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Fades the chosen tab's indicator in and the other out over 150 ms, and swaps the container
     * visibility at once. It also rewrites both content descriptions so screen readers announce
     * which tab is selected.
     */
    private void updateTabView(READER_SETTINGS_TAB tabToShow) {
        View ttsTabView = dialogView.findViewById(R.id.setting_tab_button_text);
        View themeTabView = dialogView.findViewById(R.id.setting_tab_button_theme);
        switch (tabToShow) {
            case TEXT:
                dialogView.findViewById(R.id.setting_tab_indicator_text).animate().alpha(1f).setDuration(150);
                dialogView.findViewById(R.id.setting_tab_indicator_theme).animate().alpha(0f).setDuration(150);

                dialogView.findViewById(R.id.setting_tab_container_theme).setVisibility(View.GONE);
                dialogView.findViewById(R.id.setting_tab_container_text).setVisibility(View.VISIBLE);

                ttsTabView.setContentDescription(getString(se.synenia.media.reader.base.R.string.accessibility_selected_x, getString(se.synenia.media.reader.base.R.string.text_setting_tab_text)));
                themeTabView.setContentDescription(getString(se.synenia.media.reader.base.R.string.text_setting_tab_theme));

                break;
            case THEME:
                dialogView.findViewById(R.id.setting_tab_indicator_text).animate().alpha(0f).setDuration(150);
                dialogView.findViewById(R.id.setting_tab_indicator_theme).animate().alpha(1f).setDuration(150);

                dialogView.findViewById(R.id.setting_tab_container_text).setVisibility(View.GONE);
                dialogView.findViewById(R.id.setting_tab_container_theme).setVisibility(View.VISIBLE);

                // Posted to the view, so the colour-mode buttons are redrawn on a later pass of
                // the main loop, after the theme container has been made visible.
                themeTabView.post(() -> refreshDisplayModeButtons(this));

                themeTabView.setContentDescription(getString(se.synenia.media.reader.base.R.string.accessibility_selected_x, getString(se.synenia.media.reader.base.R.string.text_setting_tab_theme)));
                ttsTabView.setContentDescription(getString(se.synenia.media.reader.base.R.string.text_setting_tab_text));

                break;
            default:
                break;
        }
    }

    /**
     * Fills all three indicators from the stored values at setup; after that, each setter
     * refreshes only its own indicator.
     */
    private void updateIndicators() {
        Context context = getContext();
        updateTextSizeIndicator(getTextSizeFactor(context));
        updateLineSpacingIndicator(getLineSpacing(context));
        updateLineWidthIndicator(getLineWidth(context));
    }

    /**
     * The label is the factor as a whole percentage, so 1.09 shows 109% and 0.36 shows 36%. The
     * same label is appended directly to the spoken description.
     */
    private void updateTextSizeIndicator(float textSizeFactor) {
        TextView view = dialogView.findViewById(R.id.text_size_indicator);
        String label = Math.round(textSizeFactor * 100) + "%";
        view.setText(label);
        view.setContentDescription(getString(se.synenia.media.reader.base.R.string.reader_text_size) + label);
    }

    /**
     * The stored width is already a percentage, so it is shown as is; for example, 80 shows 80%.
     */
    private void updateLineWidthIndicator(int lineWidth) {
        TextView view = dialogView.findViewById(R.id.line_width_indicator);
        String label = lineWidth + "%";
        view.setText(label);
        view.setContentDescription(getString(se.synenia.media.reader.base.R.string.reader_line_width) + label);
    }

    /**
     * Rounds to tenths and then scales to percent. A stored 1.2000001 gives round(12.000001) = 12,
     * times 10 = 120%, which also hides the float drift from repeated 0.1 steps.
     */
    private void updateLineSpacingIndicator(float lineSpacing) {
        TextView view = dialogView.findViewById(R.id.line_height_indicator);
        String label = ((int) (10 * Math.round(10.0 * lineSpacing))) + "%";
        view.setText(label);
        view.setContentDescription(getString(se.synenia.media.reader.base.R.string.reader_line_spacing) + label);
    }

    /**
     * Binary search that keeps textSizesFactor[lower] <= value <= textSizesFactor[upper] when the
     * value lies inside the table. An exact hit returns at once; otherwise the loop ends at two
     * adjacent indices, the nearer one wins and ties go to upper. For example, 1.05 narrows to
     * indices 9 (1.00) and 10 (1.09), whose distances are 0.05 and 0.04, so 10 is returned. Values
     * below the first entry end at 0, and values above the last end at the last index.
     */
    private static int getClosestTextSizeFactorIndex(float textSizeFactor) {
        int lower = 0;
        int upper = textSizesFactor.length - 1;

        while (lower < upper - 1) {
            int middle = (lower + upper) / 2;
            if (textSizeFactor < textSizesFactor[middle])
                upper = middle;
            else if (textSizeFactor > textSizesFactor[middle])
                lower = middle;
            else
                return middle;
        }

        float nearestLower = Math.abs(textSizeFactor - textSizesFactor[lower]);
        float nearestUpper = Math.abs(textSizeFactor - textSizesFactor[upper]);

        return (nearestLower < nearestUpper) ? lower : upper;
    }

    /**
     * Display names of the fonts. Each position matches the same position in the id array from
     * getFontFamilyIds.
     */
    private List<String> getFontFamilyNames() {
        String[] fontFamilyNames = getContext().getResources().getStringArray(R.array.article_fonts_display_name);
        return Arrays.asList(fontFamilyNames);
    }

    private TypedArray getFontFamilyIds() {
        return getContext().getResources().obtainTypedArray(R.array.article_fonts_id);
    }

    /**
     * Reads the selected mode from preferences and restyles every mode button. Only the button
     * whose mode equals the stored one gets the accent stroke.
     */
    private void updateDisplayModeButtons() {
        DisplayMode displayMode = getDisplayMode(getContext());
        for (DisplayMode mode : DisplayMode.values()) {
            boolean isSelected = displayMode == mode;
            updateDisplayModeView(mode, isSelected);
        }
    }

    /**
     * Walks the inflated font rows by position. The row at index gets the accent fill and a
     * "selected" content description, and every other row gets the bar background. An index
     * outside 0..count-1 leaves no row selected.
     */
    private void updateFontButtons(int index) {
        LinearLayout buttonLayout = dialogView.findViewById(R.id.font_buttons_container);
        for (int i = 0; i < buttonLayout.getChildCount(); i++) {
            DisplayMode displayMode = getDisplayMode(getContext());
            MaterialButton button = buttonLayout.getChildAt(i).findViewById(R.id.font_select_button);
            TextView textView = buttonLayout.getChildAt(i).findViewById(R.id.font_select_text);
            Boolean isSelected = i == index;

            String contentDescriptionButton = getString(se.synenia.media.reader.base.R.string.change_font_to, textView.getText());
            if (isSelected) {
                button.setContentDescription(getString(se.synenia.media.reader.base.R.string.accessibility_selected_x, contentDescriptionButton));
            } else {
                button.setContentDescription(contentDescriptionButton);
            }

            updateSelectableButtonAppearance(isSelected, displayMode, button);
            textView.setTextColor(displayMode.getColor(DisplayMode.ColorType.foregroundColor, this.getContext()));
        }
    }

    /**
     * A selected button gets the accent fill with the accent's complementary colour for its text.
     * Any other button gets the bar background with the foreground colour.
     */
    private void updateSelectableButtonAppearance(Boolean isSelected, DisplayMode displayModeEnum, MaterialButton button) {
        Context context = button.getContext();
        DisplayMode.ColorType textColor;
        if (isSelected) {
            updateButtonBackground(button, displayModeEnum.getColor(DisplayMode.ColorType.accentColor, context));
            textColor = DisplayMode.ColorType.accentComplementaryColor;
        } else {
            updateButtonBackground(button, displayModeEnum.getColor(DisplayMode.ColorType.barBackgroundColor, context));
            textColor = DisplayMode.ColorType.foregroundColor;
        }
        button.setTextColor(displayModeEnum.getColor(textColor, context));
    }
}
