/*
 * Callback that receives one word's position and its length.
 */
package se.synenia.tts;

public interface TtsWordPosListener {
  void onWordPos(int wordPos, int wordLength);
}
