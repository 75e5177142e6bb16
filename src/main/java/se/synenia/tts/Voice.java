package se.synenia.tts;

import java.util.Locale;

/** A voice the user can choose; TtsService makes one for each voice its engines offer. */
public interface Voice {
  /**
   * The language the voice speaks.
   */
  Locale getLanguage();

  String getName();

  /** True for voices of the platform's text-to-speech engine. */
  boolean isSystemVoice();

  /** Makes this the current voice; muteAudio silences what is being spoken. */
  void setActive(boolean muteAudio);
}
