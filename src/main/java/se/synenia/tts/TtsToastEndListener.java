/*
 * Callback that receives a toast's text, its speech id and a keepPlayback flag.
 */
package se.synenia.tts;

public interface TtsToastEndListener {
  void onToastEnd(String toast, int speechId, boolean keepPlayback);
}
