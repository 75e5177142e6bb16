package se.synenia.tts;

import java.util.Collections;

/** Per-flavour engines beside the platform one. */
public final class FlavorConfig {
  private FlavorConfig() {
  }

  /** This flavour has no additional engines: the listener gets an empty list at once. */
  public static void createAdditionalTtsInstances(TtsAdapter ttsAdapter, TtsService.OnAdditionalTtsInstancesCreatedListener listener) {
    // The listener runs on the caller's thread before this method returns.
    listener.onAdditionalTtsInstancesCreated(Collections.emptyList());
  }
}
