package se.synenia.tts;

import java.util.Locale;

/** One voice of an engine. */
public class TtsVoice {
  private final Tts tts;
  private final String name;
  private final Locale language;

  public TtsVoice(Tts tts, String name, Locale language) {
    this.tts = tts;
    this.name = name;
    this.language = language;
  }

  public Tts getTts() {
    return tts;
  }

  public String getName() {
    return name;
  }

  public Locale getLanguage() {
    return language;
  }

  /** The key stored as the selected voice: engine id and voice name. */
  @Override
  public String toString() {
    // For example, engine id "x" with name "y" gives "x:y".
    return tts.getId() + ":" + name;
  }

  /** Equal to a TtsVoice or Voice with the same key. */
  @Override
  public boolean equals(Object o) {
    // A Voice counts as equal when its toString gives the same key string.
    return (o instanceof TtsVoice || o instanceof Voice) && toString().equals(o.toString());
  }

  /**
   * Hashes the same key that equals compares.
   */
  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
