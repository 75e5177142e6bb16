package se.synenia.tts;

/** A short spoken message that goes before queued playback, optionally after a prefix sound. */
public class TtsToast {
  /** Drops queued toasts and cuts off current speech when the toast is sent. */
  public final boolean mHardInterrupt;
  private final String utterance;
  private final int prefixSoundResourceId;
  private final boolean playWhenDisabled;
  /**
   * Not final because release clears it after the first run.
   */
  private Runnable onRelease;

  /**
   * @param prefixSoundResourceId raw resource played before the utterance, or 0 for none
   * @param onRelease             run once when the toast has ended or was dropped; may be null
   */
  public TtsToast(String utterance, int prefixSoundResourceId, boolean hardInterrupt, boolean playWhenDisabled, Runnable onRelease) {
    this.utterance = utterance;
    this.prefixSoundResourceId = prefixSoundResourceId;
    this.mHardInterrupt = hardInterrupt;
    this.playWhenDisabled = playWhenDisabled;
    this.onRelease = onRelease;
  }

  public String getUtterance() {
    return utterance;
  }

  /**
   * 0 means no prefix sound is played.
   */
  public int getPrefixSoundResourceId() {
    return prefixSoundResourceId;
  }

  /** True if the toast is spoken even while playback is disabled. */
  public boolean playWhenDisabled() {
    return playWhenDisabled;
  }

  /**
   * Clears onRelease before running it, so a second release, after an end or a drop, runs nothing.
   * Synchronized so two threads cannot both run it.
   */
  public synchronized void release() {
    Runnable r = onRelease;
    onRelease = null;
    if (r != null) {
      r.run();
    }
  }
}
