package se.synenia.tts;

/**
 * Told when a clip ends, with its file and its start and end in seconds.
 */
public interface TtsAudioEndListener {
  /** keepPlayback is true when the clip was stopped rather than played to its end. */
  void onAudioEnd(String audioClip, String audioFile, float audioStart, float audioEnd, boolean keepPlayback);
}
