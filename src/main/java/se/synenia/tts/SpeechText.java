package se.synenia.tts;

/** A text to speak, as displayed (it may carry spans); engines derive the string they speak from it. */
public class SpeechText {
  private final CharSequence text;

  public SpeechText(CharSequence text) {
    this.text = text;
  }

  public String getText() {
    // Spans are dropped; only the characters remain.
    return text.toString();
  }

  @Override
  public String toString() {
    return getText();
  }
}
