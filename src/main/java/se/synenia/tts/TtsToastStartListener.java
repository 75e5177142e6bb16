/*
 * Callback that receives a toast's text and its speech id when it starts.
 */
package se.synenia.tts;

public interface TtsToastStartListener {
  void onToastStart(String toast, int speechId);
}
