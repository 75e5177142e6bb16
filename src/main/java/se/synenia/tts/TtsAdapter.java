package se.synenia.tts;

/** What TtsService needs from the app: stored settings, a way to show unspoken text, logging. */
public interface TtsAdapter {
  /**
   * Presents an utterance that cannot be spoken.
   *
   * @return milliseconds until the utterance counts as ended
   */
  long onUnspokenUtterance(String utterance);

  /** The key (TtsVoice.toString()) of the stored voice, never null. */
  String getSelectedVoice();

  /**
   * voiceKey has the TtsVoice.toString() form that getSelectedVoice returns.
   */
  void setSelectedVoice(String voiceKey);

  float getSpeechRate();

  float getSpeechPitch();

  void debugLog(String message);
}
