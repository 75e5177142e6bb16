/*
 * Defines the reader's three colour themes and the resources each one uses. Each constant carries
 * a stored index, its settings button id, a name string, three colour resources for the
 * speech-speed popup, and an array of nine colour resources that ColorType indexes by ordinal.
 * getColor resolves one of those to an actual colour for a context. fromIndex and fromButtonId map
 * a stored setting or a tapped button back to a mode.
 */
package se.synenia.media.reader.model;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import se.synenia.media.reader.R;

/** The reader's colour themes; index is what the settings store, buttonId the settings dialog's button. */
public enum DisplayMode {
    /**
     * The colors array must list nine resources in ColorType order; entry 4, for example, is
     * reader_normal_accent, which getColor(accentColor) returns for this mode.
     */
    NORMAL(0, R.id.display_mode_white_button, R.string.display_mode_white,
            R.color.normal_theme_tts_speed_popup_background, R.color.normal_theme_tts_speed_popup_divider,
            R.color.normal_theme_tts_speed_popup_text, new int[]{
            R.color.reader_normal_foreground, R.color.reader_normal_bar_background,
            R.color.reader_normal_background, R.color.reader_normal_dialog_background,
            R.color.reader_normal_accent, R.color.reader_normal_accent_complementary,
            R.color.reader_normal_article_audio, R.color.reader_normal_article_audio_active,
            R.color.reader_normal_fact_box}),
    INVERTED(1, R.id.display_mode_inverted_button, R.string.display_mode_inverted,
            R.color.inverted_theme_tts_speed_popup_background, R.color.inverted_theme_tts_speed_popup_divider,
            R.color.inverted_theme_tts_speed_popup_text, new int[]{
            R.color.reader_inverted_foreground, R.color.reader_inverted_bar_background,
            R.color.reader_inverted_background, R.color.articlePageInvertedDialogBackground,
            R.color.reader_inverted_accent, R.color.reader_inverted_accent_complementary,
            R.color.reader_inverted_article_audio, R.color.reader_inverted_article_audio_active,
            R.color.reader_inverted_fact_box}),
    SEPIA(2, R.id.display_mode_sepia_button, R.string.display_mode_sepia,
            R.color.sepia_theme_tts_speed_popup_background, R.color.sepia_theme_tts_speed_popup_divider,
            R.color.sepia_theme_tts_speed_popup_text, new int[]{
            R.color.reader_sepia_foreground, R.color.reader_sepia_bar_background,
            R.color.reader_sepia_background, R.color.reader_sepia_dialog_background,
            R.color.reader_sepia_accent, R.color.reader_sepia_accent_complementary,
            R.color.reader_sepia_article_audio, R.color.reader_sepia_article_audio_active,
            R.color.reader_sepia_fact_box});

    /** The colours of a mode, in the order of the colour resources each mode lists. */
    public enum ColorType {
        /**
         * getColor reads array positions by these ordinals, so adding or reordering a constant
         * here means changing every mode's colors array to match; a missing entry throws an index
         * error.
         */
        foregroundColor, barBackgroundColor, backgroundColor, dialogBackgroundColor, accentColor,
        accentComplementaryColor, articleAudioDefaultColor, articleAudioActiveColor, factBoxColor
    }

    /**
     * The value kept in settings. It equals the ordinal for all three modes, but fromIndex
     * compares this field, so reordering the constants keeps saved choices pointing at the same
     * mode.
     */
    private final int index;
    private final int buttonId;
    private final int nameRef;
    /**
     * The three popup fields hold colour resource ids, not resolved colours; callers resolve them
     * with a context.
     */
    private final int ttsSpeedPopupBackground;
    private final int ttsSpeedPopupDividerColor;
    private final int ttsSpeedPopupTextColor;
    private final int[] colors;

    DisplayMode(int index, @IdRes int buttonId, @StringRes int nameRef, @ColorRes int ttsSpeedPopupBackground,
                @ColorRes int ttsSpeedPopupDividerColor, @ColorRes int ttsSpeedPopupTextColor, int[] colors) {
        this.index = index;
        this.buttonId = buttonId;
        this.nameRef = nameRef;
        this.ttsSpeedPopupBackground = ttsSpeedPopupBackground;
        this.ttsSpeedPopupDividerColor = ttsSpeedPopupDividerColor;
        this.ttsSpeedPopupTextColor = ttsSpeedPopupTextColor;
        this.colors = colors;
    }

    /**
     * Takes the resource at the type's ordinal and resolves it for the context; for example, SEPIA
     * with factBoxColor reads entry 8, reader_sepia_fact_box.
     */
    public int getColor(ColorType colorType, Context context) {
        return ContextCompat.getColor(context, colors[colorType.ordinal()]);
    }

    public int getIndex() {
        return index;
    }

    @IdRes
    public int getButtonId() {
        return buttonId;
    }

    @StringRes
    public int getNameRef() {
        return nameRef;
    }

    @ColorRes
    public int getTtsSpeedPopupBackground() {
        return ttsSpeedPopupBackground;
    }

    @ColorRes
    public int getTtsSpeedPopupDividerColor() {
        return ttsSpeedPopupDividerColor;
    }

    @ColorRes
    public int getTtsSpeedPopupTextColor() {
        return ttsSpeedPopupTextColor;
    }

    /**
     * Linear search on the stored index; an index no mode has, such as 3, gives null, so callers
     * need their own fallback.
     */
    @Nullable
    public static DisplayMode fromIndex(int index) {
        for (DisplayMode mode : values()) {
            if (mode.index == index) return mode;
        }
        return null;
    }

    /**
     * Linear search on the button id; any id that is not one of the three mode buttons gives null.
     */
    @Nullable
    public static DisplayMode fromButtonId(@IdRes int buttonId) {
        for (DisplayMode mode : values()) {
            if (mode.buttonId == buttonId) return mode;
        }
        return null;
    }
}
