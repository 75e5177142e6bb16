package se.synenia.tts;

import java.util.Locale;

/** A speech engine. Speaking a text interrupts the text being spoken. */
public interface Tts {
  /**
   * Identifies the engine; the platform engine returns "standard".
   */
  String getId();

  void setWordPosListener(TtsWordPosListener listener);

  void setTextStartListener(TtsTextStartListener listener);

  void setTextEndListener(TtsTextEndListener listener);

  TtsVoice[] getVoices();

  /**
   * speechId is handed back to the start and end listeners, so callers can tell which text an
   * event belongs to.
   */
  void speak(String text, int speechId);

  boolean isSpeaking();

  void setVoice(String name, boolean muteAudio);

  void setSpeechRate(float speechRate);

  void setPitch(float pitch);

  void setLanguage(Locale locale);

  void shutdown();

  /** Index in the displayed text of the character at index in getTtsString(text). */
  int toDisplayIndex(SpeechText text, int index);

  /** The string this engine speaks for text. */
  String getTtsString(SpeechText text);
}
