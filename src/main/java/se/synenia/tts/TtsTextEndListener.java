package se.synenia.tts;

/**
 * Told when speech of a text stops, whether it finished or was cut off.
 */
public interface TtsTextEndListener {
  /** keepPlayback is true when the text was interrupted rather than spoken to its end. */
  void onTextEnd(String text, int speechId, boolean keepPlayback);
}
