/*
 * Callback that receives a text and its speech id when it starts.
 */
package se.synenia.tts;

public interface TtsTextStartListener {
  void onTextStart(String text, int speechId);
}
