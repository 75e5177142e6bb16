package se.synenia.tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToLongFunction;

/** The platform's text-to-speech engine. */
public class TtsStandard implements Tts {
  private static final String ID = "standard";

  private final TextToSpeech tts;
  private final ToLongFunction<String> unspokenCallback;
  private final Handler handler = new Handler(Looper.getMainLooper());
  // (text, speech id) by utterance id. Each speak call gets its own utterance id, so a speech id
  // spoken again after an interruption is not mixed up with the interrupted one.
  private final Map<String, Pair<String, Integer>> utterances = new ConcurrentHashMap<>();
  private final AtomicInteger nextUtteranceId = new AtomicInteger();
  private volatile TtsWordPosListener wordPosListener;
  private volatile TtsTextStartListener textStartListener;
  private volatile TtsTextEndListener textEndListener;

  /**
   * @param unspokenCallback presents a text the engine refused and returns the milliseconds until it counts as ended
   */
  public TtsStandard(Context context, TextToSpeech.OnInitListener initListener, ToLongFunction<String> unspokenCallback) {
    this.unspokenCallback = unspokenCallback;
    tts = new TextToSpeech(context, initListener);
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override
      public void onStart(String utteranceId) {
        // Utterances that are unknown or already ended are ignored.
        Pair<String, Integer> u = utterances.get(utteranceId);
        TtsTextStartListener l = textStartListener;
        if (u != null && l != null) {
          l.onTextStart(u.first, u.second);
        }
      }

      @Override
      public void onDone(String utteranceId) {
        // A finished or failed utterance ends with keepPlayback false.
        end(utteranceId, false);
      }

      @Override
      public void onError(String utteranceId) {
        end(utteranceId, false);
      }

      @Override
      public void onStop(String utteranceId, boolean interrupted) {
        // Flushed by a later speak or by stop: the text did not finish.
        end(utteranceId, true);
      }

      @Override
      public void onRangeStart(String utteranceId, int start, int end, int frame) {
        TtsWordPosListener l = wordPosListener;
        // Ranges that arrive after an utterance has ended are dropped.
        if (l != null && utterances.containsKey(utteranceId)) {
          // The start and end become a start and a length; a range from 4 to 9 gives (4, 5).
          l.onWordPos(start, end - start);
        }
      }
    });
  }

  private void end(String utteranceId, boolean keepPlayback) {
    // Removing the entry makes each utterance end only once; a later callback for the same id
    // finds nothing.
    Pair<String, Integer> u = utterances.remove(utteranceId);
    TtsTextEndListener l = textEndListener;
    if (u != null && l != null) {
      l.onTextEnd(u.first, u.second, keepPlayback);
    }
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public void setWordPosListener(TtsWordPosListener listener) {
    wordPosListener = listener;
  }

  @Override
  public void setTextStartListener(TtsTextStartListener listener) {
    textStartListener = listener;
  }

  @Override
  public void setTextEndListener(TtsTextEndListener listener) {
    textEndListener = listener;
  }

  /** The installed voices, by name; empty when the engine did not start. */
  @Override
  public TtsVoice[] getVoices() {
    Set<android.speech.tts.Voice> voices = tts.getVoices();
    List<TtsVoice> list = new ArrayList<>();
    if (voices != null) {
      for (android.speech.tts.Voice v : voices) {
        // Voices that still need a download are left out.
        if (!v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
          list.add(new TtsVoice(this, v.getName(), v.getLocale()));
        }
      }
    }
    // Sorting by name keeps the order stable between calls, whatever order the engine returns them
    // in.
    list.sort(Comparator.comparing(TtsVoice::getName));
    return list.toArray(new TtsVoice[0]);
  }

  @Override
  public void speak(String text, int speechId) {
    // Utterance ids count up from "1".
    String utteranceId = String.valueOf(nextUtteranceId.incrementAndGet());
    // The entry is stored before speak, so progress callbacks that arrive before speak returns can
    // still find it.
    utterances.put(utteranceId, new Pair<>(text, speechId));
    if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) != TextToSpeech.SUCCESS) {
      // No progress callbacks follow: the text is presented instead and ends after the given delay.
      utterances.remove(utteranceId);
      // Empty text ends without presenting anything; a negative delay counts as 0.
      long delay = text.isEmpty() ? 0 : unspokenCallback.applyAsLong(text);
      // The end is posted to the main looper, so the end listener is never called inside speak.
      handler.postDelayed(() -> {
        TtsTextEndListener l = textEndListener;
        if (l != null) {
          l.onTextEnd(text, speechId, false);
        }
      }, Math.max(delay, 0));
    }
  }

  @Override
  public boolean isSpeaking() {
    return tts.isSpeaking();
  }

  @Override
  public void setVoice(String name, boolean muteAudio) {
    // Stopping flushes the current utterance, and its onStop reports keepPlayback true.
    if (muteAudio) {
      tts.stop();
    }
    Set<android.speech.tts.Voice> voices = tts.getVoices();
    if (voices != null) {
      for (android.speech.tts.Voice v : voices) {
        // If no voice has this name, the current voice stays unchanged.
        if (v.getName().equals(name)) {
          tts.setVoice(v);
          return;
        }
      }
    }
  }

  @Override
  public void setSpeechRate(float speechRate) {
    tts.setSpeechRate(speechRate);
  }

  @Override
  public void setPitch(float pitch) {
    tts.setPitch(pitch);
  }

  @Override
  public void setLanguage(Locale locale) {
    tts.setLanguage(locale);
  }

  @Override
  public void shutdown() {
    tts.shutdown();
  }

  /** The text is spoken as displayed, so indexes are the same. */
  @Override
  public int toDisplayIndex(SpeechText text, int index) {
    return index;
  }

  @Override
  public String getTtsString(SpeechText text) {
    return text.getText();
  }
}
