/*
 * Coordinates text-to-speech and audio playback, reached mostly through static methods that act on
 * the most recently constructed instance. Speech requests, audio files, streams and raw resources
 * become playback instances held in a FIFO queue. Toasts travel through a separate queue and take
 * priority whenever feedTts picks the next item. Engine callbacks (text start, text end, word
 * position) and audio completion callbacks come back into this class, which matches them against
 * the current playback by speech id or clip id, advances the queues, and forwards events to
 * listener lists that deliver on the main thread. start must run before any voice exists: the
 * standard engine's init callback collects its voices, additional engines are then created and
 * their voices appended, and one voice is activated from the adapter's saved selection.
 */
package se.synenia.tts;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import se.synenia.tts.SpeechText;

/**
 * Implements the engine callback interfaces itself so that registered engines report back into
 * onWordPos, onTextStart and onTextEnd on this object.
 */
public class TtsService implements TtsWordPosListener, TtsTextStartListener, TtsTextEndListener {

  public static final String TAG = "TtsService";
  /**
   * Source of ids for speech playbacks and toast utterances, shared by all instances. It is
   * incremented on each speak, including the empty utterances sent by stopTts and
   * SpeechPlayback.stopPlayback, so ids handed out grow from 1 upward.
   */
  private static int nextSpeechId = 1;

  /**
   * Engines keyed by their own id: the standard engine plus any additional ones. This is what
   * stop, reinitialize and setLanguage walk over.
   */
  private final HashMap<String, Tts> mTtsMap = new HashMap<>();
  /**
   * Every known voice paired with its engine voice, in discovery order. currentVoice is an index
   * into this list, and each wrapper remembers the index it was appended at.
   */
  private final List<Pair<Voice, TtsVoice>> mVoices = new ArrayList<>();
  /**
   * Held weakly so this service does not keep the context alive; getContext returns null once it
   * is collected or unsetContext clears it.
   */
  private final WeakReference<Context> mContext;
  private final AudioPlayer mAudioPlayer;
  private final TtsAdapter mTtsAdapter;

  private TtsStandard ttsStandard = null;
  private int currentVoice = 0;
  private TtsToast mCurrentToast = null;
  /**
   * The playback being played, or one stopped but kept with keepPlayback. A toast can be current
   * at the same time, and feedTts then serves queued toasts before it.
   */
  private PlaybackInstance mCurrentPlayback = null;
  private final Queue<PlaybackInstance> mPlaybackQueue = new LinkedList<>();
  private final Queue<TtsToast> mToastQueue = new LinkedList<>();
  /**
   * Set while feedTts runs so that a nested call returns at once instead of popping a second item.
   * An example is a synchronous onTextEnd reached through handleUnspoken inside feedTts.
   */
  private boolean mFeedTtsRecursionGuard = false;
  private int lastWordPos = 0;
  private int lastWordLength = 0;
  /**
   * Word positions reported before the current text has started, stored flat as position, length
   * pairs. For example, onWordPos(4, 5) then onWordPos(10, 3) leave [4, 5, 10, 3], which
   * onTextStart sends as two notifications and then clears.
   */
  private final IntArray wordPosToSend = new IntArray();
  /**
   * Set by each constructor, so the static API acts on the last constructed service. Static
   * methods without a null check require a service to have been constructed first.
   */
  private static TtsService sInstance;
  private boolean playbackEnabled = true;
  /**
   * True between onTextStart and onTextEnd for the current playback; decides whether onWordPos
   * notifies listeners now or buffers the position.
   */
  private boolean textStarted = false;
  private final boolean audibleInitializeFailure;
  private ServiceInitializedListener serviceInitializedListener = null;
  private final List<VoiceConfigurationListener> voiceConfigurationListeners = new ArrayList<>();

  private final WordPosListenerList wordPosListeners = new WordPosListenerList();
  private final TextStartListenerList textStartListeners = new TextStartListenerList();
  private final TextEndListenerList textEndListeners = new TextEndListenerList();
  private final AudioEndListenerList audioEndListeners = new AudioEndListenerList();
  private final ToastStartListenerList toastStartListeners = new ToastStartListenerList();
  private final ToastEndListenerList toastEndListeners = new ToastEndListenerList();

  /**
   * Main-looper handler used by all six listener lists, so listener callbacks run later on the
   * main thread whichever thread raised the event.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Default TtsService constructor. Plays audible initialize failure messages.
   */
  public TtsService(Context context, AudioPlayer audioPlayer, TtsAdapter ttsAdapter) {
    this(context, audioPlayer, ttsAdapter, true);
  }

  /**
   * Constructs a TtsService.
   *
   * @param context                  Context.
   * @param audioPlayer              AudioPlayer.
   * @param ttsAdapter               TtsAdapter.
   * @param audibleInitializeFailure If true, audible error messages are activated if the service fails to initialize.
   */
  public TtsService(Context context, AudioPlayer audioPlayer, TtsAdapter ttsAdapter, boolean audibleInitializeFailure) {
    super();
    mContext = new WeakReference<>(context);
    mAudioPlayer = audioPlayer;
    mTtsAdapter = ttsAdapter;
    this.audibleInitializeFailure = audibleInitializeFailure;
    // Makes this instance the target of every static method, replacing any earlier service.
    sInstance = this;
  }

  /**
   * Listener collection whose add-if-absent and remove lock on the list itself. The notify loops
   * hold the same monitor while iterating, so changes made through these two methods wait for a
   * running notification to finish.
   */
  public static class ListenerList<T> extends ArrayList<T> {
    private ListenerList() {
    }

    /**
     * A listener already present (by equals) is not added again, so registering the same one twice
     * still gives one callback per event.
     */
    public synchronized void addUnique(T l) {
      if (!contains(l)) {
        add(l);
      }
    }

    @Override
    public synchronized boolean remove(Object l) {
      return super.remove(l);
    }
  }

  public class WordPosListenerList extends ListenerList<TtsWordPosListener> {
    private WordPosListenerList() {
      super();
    }

    /**
     * Captures the values and posts the loop to the main thread; the caller returns before any
     * listener runs.
     */
    public void notifyListeners(final int wordStartPos, final int wordLength) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          synchronized (WordPosListenerList.this) {
            for (TtsWordPosListener l : WordPosListenerList.this) {
              l.onWordPos(wordStartPos, wordLength);
            }
          }
        }
      });
    }
  }

  public class TextStartListenerList extends ListenerList<TtsTextStartListener> {
    private TextStartListenerList() {
      super();
    }

    private void notifyTextStartListeners(String utterance, int position) {
      synchronized (this) {
        for (TtsTextStartListener l : this) {
          l.onTextStart(utterance, position);
        }
      }
    }

    public void notifyListeners(final String utterance, final int position) {
      handler.post(() -> notifyTextStartListeners(utterance, position));
    }
  }

  public class TextEndListenerList extends ListenerList<TtsTextEndListener> {
    private TextEndListenerList() {
      super();
    }

    private void notifyTextEndListeners(String utterance, int position, boolean keepPlayback) {
      synchronized (this) {
        for (TtsTextEndListener l : this) {
          l.onTextEnd(utterance, position, keepPlayback);
        }
      }
    }

    /**
     * keepPlayback is true when the playback stays current, as when SpeechPlayback.stop reports
     * its own end.
     */
    public void notifyListeners(final String utterance, final int position, final boolean keepPlayback) {
      handler.post(() -> notifyTextEndListeners(utterance, position, keepPlayback));
    }
  }

  public class AudioEndListenerList extends ListenerList<TtsAudioEndListener> {
    private AudioEndListenerList() {
      super();
    }

    public void notifyListeners(final String audioClip, final String audioFile, final float audioStart, final float audioEnd, final boolean keepPlayback) {
      handler.post(() -> {
        synchronized (AudioEndListenerList.this) {
          for (TtsAudioEndListener l : AudioEndListenerList.this) {
            l.onAudioEnd(audioClip, audioFile, audioStart, audioEnd, keepPlayback);
          }
        }
      });
    }
  }

  public class ToastStartListenerList extends ListenerList<TtsToastStartListener> {
    private ToastStartListenerList() {
      super();
    }

    private void notifyToastStartListeners(String toast, int position) {
      synchronized (this) {
        for (TtsToastStartListener l : this) {
          l.onToastStart(toast, position);
        }
      }
    }

    public void notifyListeners(final String toast, final int position) {
      handler.post(() -> notifyToastStartListeners(toast, position));
    }
  }

  public class ToastEndListenerList extends ListenerList<TtsToastEndListener> {
    private ToastEndListenerList() {
      super();
    }

    private void notifyToastEndListeners(String toast, int position, boolean requiredTtsPlayback) {
      synchronized (this) {
        for (TtsToastEndListener l : this) {
          l.onToastEnd(toast, position, requiredTtsPlayback);
        }
      }
    }

    /**
     * requiredTtsPlayback carries the keepPlayback value that onTextEnd received for the toast.
     */
    public void notifyListeners(final String toast, final int position, boolean requiredTtsPlayback) {
      handler.post(() -> notifyToastEndListeners(toast, position, requiredTtsPlayback));
    }
  }

  /**
   * Receives the additional engines, registers this service as their listener, and appends their
   * voices after the standard ones. With no voice at all it reports failure (audibly if
   * configured) and returns. Otherwise it activates the saved voice, or the first voice, and
   * reports success.
   */
  private void handleTtsStandardInitialized(List<Tts> ttsList) {
    Voice defaultVoice = null;
    for (Tts tts : ttsList) {
      mTtsMap.put(tts.getId(), tts);
      tts.setWordPosListener(this);
      tts.setTextStartListener(this);
      tts.setTextEndListener(this);
      appendVoices(tts.getVoices(), false);
    }

    // Checked after both the standard and the additional engines have contributed, since
    // onTtsStandardInitialized appends the system voices before this runs.
    if (mVoices.isEmpty()) {
      if (audibleInitializeFailure) {
        final String error = getContext().getString(R.string.tts_missing);
        mTtsAdapter.onUnspokenUtterance(error);
        // Besides handing the message text to the adapter, plays a raw resource so the failure is
        // heard.
        mAudioPlayer.play(R.raw.talsyntessaknas, true);
      }
      if (serviceInitializedListener != null) {
        serviceInitializedListener.initializationFailed();
      }
      return;
    }

    String selectedVoiceKey = mTtsAdapter.getSelectedVoice();
    for (Pair<Voice, TtsVoice> p : mVoices) {
      // The saved key is compared with each wrapper's toString, which comes from the engine voice;
      // setActive stores that same value through setSelectedVoice. A key matching the third voice
      // selects it, and no match falls back to index 0.
      if (selectedVoiceKey.compareTo(p.first.toString()) == 0) {
        defaultVoice = p.first;
        break;
      }
    }

    if (defaultVoice == null) {
      defaultVoice = mVoices.get(0).first;
    }
    mTtsAdapter.debugLog("Current voice: " + (defaultVoice == null ? "NULL" : defaultVoice.getName()));
    if (defaultVoice != null) {
      // Activation applies the adapter's rate and pitch, saves the selection and moves
      // currentVoice to this voice's index; false is passed as muteAudio.
      defaultVoice.setActive(false);
    }

    if (serviceInitializedListener != null) {
      serviceInitializedListener.initialized();
    }
  }

  /**
   * Entry point for the background thread started by postToast.
   */
  private void sendToastInternal(TtsToast toast) {
    sendToast(toast);
  }

  /**
   * Each listener is called in turn, and an exception from one is logged so the remaining
   * listeners are still notified.
   */
  private void notifyCurrentVoiceChanged(Voice currentVoice) {
    for (VoiceConfigurationListener l : voiceConfigurationListeners) {
      try {
        l.onCurrentVoiceChanged(currentVoice);
      } catch (Exception e) {
        mTtsAdapter.debugLog("Update current voice listener failed");
      }
    }
  }

  private void notifyVoicesChanged(List<Voice> voices) {
    for (VoiceConfigurationListener l : voiceConfigurationListeners) {
      try {
        l.onVoicesChanged(voices);
      } catch (Exception e) {
        mTtsAdapter.debugLog("Update voices listener failed");
      }
    }
  }

  /**
   * Contract the queue drives: start when feedTts picks the instance, onEnd when the matching
   * completion callback arrives, and stop when it is replaced or interrupted. The two equals
   * methods let callbacks identify the current instance.
   */
  public interface PlaybackInstance {

    /**
     * Starts/begins instance playback.
     */
    void start();

    /**
     * Pauses instance playback.
     */
    void pause();

    /**
     * Resumes instance playback if previously paused.
     */
    void resume();

    boolean equalsAudioClip(String string);

    boolean equalsUtterance(int position);

    /**
     * Seeks instance playback to time.
     */
    void seekTo(int time);

    /**
     * Notifies the instance that playback has ended (either naturally or by stopping).
     */
    void onEnd();

    /**
     * Stops instance playback.
     */
    void stop();
  }

  /**
   * Tracks a playing flag so that start triggers the real playback only once until onEnd or stop
   * clears it. pause, resume and seek are ignored while not playing.
   */
  public static abstract class BasePlayback implements PlaybackInstance {

    private final AtomicBoolean playing = new AtomicBoolean(false);

    private BasePlayback() {
    }

    @Override
    public void seekTo(int time) {
      if (playing.get()) {
        seekToPosition(time);
      }
    }

    @Override
    public void start() {
      // getAndSet makes a second start while playing a no-op. After stop the flag is false, so
      // feedTts can start a retained playback again from its beginning.
      if (playing.getAndSet(true)) {
        return;
      }
      startPlayback();
    }

    @Override
    public void onEnd() {
      playing.set(false);
    }

    @Override
    public void stop() {
      // stopPlayback runs even when the flag is already false.
      stopPlayback();
      playing.set(false);
    }

    @Override
    public void pause() {
      if (playing.get()) {
        pausePlayback();
      }
    }

    @Override
    public void resume() {
      if (playing.get()) {
        resumePlayback();
      }
    }

    public abstract void startPlayback();

    public abstract void pausePlayback();

    public abstract void resumePlayback();

    public abstract void seekToPosition(int time);

    public abstract void stopPlayback();
  }

  /**
   * Base for audio played through the shared player. Its id is the clip key that onAudioClipEnd
   * compares against, and it never matches a speech id.
   */
  public abstract class MediaPlayback extends BasePlayback {

    public final String id;

    /**
     * Taken from the outer service when the playback is created.
     */
    protected final AudioPlayer audioPlayer = mAudioPlayer;

    public MediaPlayback(String id) {
      super();
      this.id = id;
    }

    @Override
    public boolean equalsAudioClip(String audioClip) {
      return id.equals(audioClip);
    }

    @Override
    public boolean equalsUtterance(int position) {
      return false;
    }

    @Override
    public void pausePlayback() {
      audioPlayer.pause();
    }

    @Override
    public void resumePlayback() {
      audioPlayer.resume();
    }

    @Override
    public void seekToPosition(int time) {
      audioPlayer.seekTo(time);
    }

    @Override
    public void stopPlayback() {
      audioPlayer.stop();
    }
  }

  /**
   * Plays a range of an audio file. The player's completion callback is reposted to the main
   * thread and reaches onAudioClipEnd with this clip's id.
   */
  public class AudioPlayback extends MediaPlayback {
    private final Handler handler = new Handler(Looper.getMainLooper());

    final String audioFile;
    final float audioStart;
    final float audioEnd;

    public AudioPlayback(String id, String audioFile, float audioStart, float audioEnd) {
      super(id);
      this.audioFile = audioFile;
      this.audioStart = audioStart;
      this.audioEnd = audioEnd;
    }

    private void endClip(boolean keepPlayback) {
      onAudioClipEnd(id, audioFile, audioStart, audioEnd, keepPlayback);
    }

    private void notifyDone(boolean keepPlayback) {
      handler.post(() -> AudioPlayback.this.endClip(keepPlayback));
    }

    public String toString() {
      return "Audio: " + id;
    }

    @Override
    public void startPlayback() {
      // The keepPlayback flag reported by the player is passed unchanged to onAudioClipEnd, where
      // true keeps this playback current.
      audioPlayer.play(audioFile, audioStart, audioEnd, false, keepPlayback -> notifyDone(keepPlayback));
    }
  }

  /**
   * Plays a URI from startSeconds. With no end time, its end report gives -1.0f as audioEnd and
   * the URI's string form as the file.
   */
  public class StreamPlayback extends MediaPlayback {
    private final Handler handler = new Handler(Looper.getMainLooper());
    public final Uri uri;
    public final float startSeconds;

    public StreamPlayback(String id, Uri uri, float startSeconds) {
      super(id);
      this.uri = uri;
      this.startSeconds = startSeconds;
    }

    private void endClip(boolean keepPlayback) {
      onAudioClipEnd(id, uri.toString(), startSeconds, -1.0f, keepPlayback);
    }

    private void notifyDone(boolean keepPlayback) {
      handler.post(() -> StreamPlayback.this.endClip(keepPlayback));
    }

    public String toString() {
      return "StreamPlayback{uri[" + uri + "],startSeconds[" + startSeconds + "]}";
    }

    @Override
    public void startPlayback() {
      audioPlayer.play(uri, startSeconds, false, keepPlayback -> notifyDone(keepPlayback));
    }
  }

  public class ResourcePlayback extends MediaPlayback {

    private final int resourceId;

    public ResourcePlayback(String id, int resourceId) {
      super(id);
      this.resourceId = resourceId;
    }

    public String toString() {
      return "Resource: " + id;
    }

    @Override
    public void startPlayback() {
      // The player is given no completion callback here, unlike the file and stream playbacks.
      audioPlayer.play(resourceId, false);
    }
  }

  /**
   * Speech item whose id comes from the shared counter at construction; engine callbacks pass that
   * id as speechId. Pause, resume and seek do nothing for speech.
   */
  public class SpeechPlayback extends BasePlayback {

    private final SpeechText utterance;
    private final int id;

    public SpeechPlayback(SpeechText utterance) {
      super();
      this.utterance = utterance;
      id = nextSpeechId++;
    }

    @Override
    public boolean equalsAudioClip(String audioClip) {
      return false;
    }

    @Override
    public boolean equalsUtterance(int position) {
      return id == position;
    }

    @Override
    public void pausePlayback() {
    }

    @Override
    public void resumePlayback() {
    }

    @Override
    public void seekToPosition(int time) {
    }

    @Override
    public void startPlayback() {
      TtsVoice ttsVoice = getCurrentTtsVoice();
      if (ttsVoice != null) {
        // The text is first converted by the current engine through getTtsString. The id lets
        // onTextStart and onTextEnd recognise this playback.
        ttsVoice.getTts().speak(getTtsString(utterance), id);
      } else {
        // Without a voice, the plain text goes to the adapter and the end is reported through
        // handleUnspoken.
        handleUnspoken(utterance.getText());
      }
    }

    @Override
    public void stop() {
      super.stop();
      // Reported straight to the text end listeners with keepPlayback true. onTextEnd is not
      // involved, so the queue does not advance here.
      textEndListeners.notifyListeners(utterance.getText(), id, true);
    }

    public void stopPlayback() {
      TtsVoice voice = getCurrentTtsVoice();
      // Sends an empty utterance under a fresh id, but only when no toast is current and a voice
      // exists.
      if (mCurrentToast == null && voice != null) {
        voice.getTts().speak("", nextSpeechId++);
      }
    }

    public String toString() {
      return "TTS: " + utterance;
    }
  }

  public interface ServiceInitializedListener {
    void initializationFailed();

    void initialized();
  }

  /**
   * Wraps each engine voice in a Voice that delegates to it and remembers its list index. It then
   * notifies voice listeners of the full list, and of the current voice if appending changed it.
   * For example, the first append into an empty list turns null into the voice at index 0.
   */
  private void appendVoices(TtsVoice[] voicesToAppend, boolean isSystemVoice) {
    mTtsAdapter.debugLog("" + voicesToAppend.length + " voices:");
    Voice previousCurrentVoice = getCurrentVoice();
    for (TtsVoice ttsVoice : voicesToAppend) {
      mTtsAdapter.debugLog("  " + ttsVoice.getName());
      // Index this voice will occupy: with three voices already listed, the next appended voices
      // get 3, 4 and so on. setActive stores this index into currentVoice.
      final int i = mVoices.size();
      Voice voice = new Voice() {
        @Override
        public boolean equals(Object o) {
          return ttsVoice.equals(o);
        }

        @Override
        public Locale getLanguage() {
          return ttsVoice.getLanguage();
        }

        @Override
        public String getName() {
          return ttsVoice.getName();
        }

        @Override
        public boolean isSystemVoice() {
          return isSystemVoice;
        }

        @Override
        public void setActive(boolean muteAudio) {
          Tts tts = ttsVoice.getTts();
          tts.setVoice(ttsVoice.getName(), muteAudio);
          float speechRate = mTtsAdapter.getSpeechRate();
          float speechPitch = mTtsAdapter.getSpeechPitch();
          tts.setSpeechRate(speechRate);
          tts.setPitch(speechPitch);
          mTtsAdapter.setSelectedVoice(ttsVoice.toString());
          TtsService.this.currentVoice = i;
          // Notified after currentVoice is updated, so getCurrentVoice returns this voice.
          notifyCurrentVoiceChanged(TtsService.getCurrentVoice());
        }

        @Override
        public String toString() {
          return ttsVoice.toString();
        }
      };
      mVoices.add(new Pair<>(voice, ttsVoice));
    }
    notifyVoicesChanged(Arrays.asList(getVoices()));
    Voice currentVoice = getCurrentVoice();
    // Reference comparison is enough because each wrapper is created once and kept in mVoices.
    if (previousCurrentVoice != currentVoice) {
      notifyCurrentVoiceChanged(currentVoice);
    }
  }

  private void clearPlaybackQueue() {
    synchronized (mPlaybackQueue) {
      mPlaybackQueue.clear();
    }
  }

  private void clearToastQueue() {
    synchronized (mToastQueue) {
      mToastQueue.clear();
    }
  }

  /**
   * Returns 0 when no service exists, otherwise whatever the player reports.
   */
  public static int getAudioDuration() {
    if (sInstance != null) {
      return sInstance.mAudioPlayer.getDuration();
    }
    return 0;
  }

  public static Context getContext() {
    return sInstance.mContext.get();
  }

  public static int getCurrentAudioPosition() {
    if (sInstance != null) {
      return sInstance.mAudioPlayer.getCurrentPosition();
    }
    return 0;
  }

  /**
   * Both voice lookups read mVoices at currentVoice and yield null when no service exists or no
   * voice is known.
   */
  private static TtsVoice getCurrentTtsVoice() {
    return sInstance != null && !sInstance.mVoices.isEmpty()
      ? sInstance.mVoices.get(sInstance.currentVoice).second
      : null;
  }

  public static Voice getCurrentVoice() {
    return sInstance != null && !sInstance.mVoices.isEmpty()
      ? sInstance.mVoices.get(sInstance.currentVoice).first
      : null;
  }

  public static TtsService getTtsService() {
    return sInstance;
  }

  /**
   * Linear search by display name; returns the first match or null.
   */
  public static Voice getVoice(String voiceName) {
    for (Pair<Voice, TtsVoice> p : sInstance.mVoices) {
      if (p.first.getName().equals(voiceName)) {
        return p.first;
      }
    }
    return null;
  }

  public static Voice[] getVoices() {
    Voice[] voices = new Voice[sInstance.mVoices.size()];
    for (int i = 0; i < sInstance.mVoices.size(); ++i) {
      voices[i] = sInstance.mVoices.get(i).first;
    }
    return voices;
  }

  /**
   * Hands text that cannot be spoken to the adapter, which returns how long to wait. It then
   * reports a text end with speech id -1, which onTextEnd can match by text against a current
   * toast. A delay of 1500 ends it about 1.5 s later on a new thread; 0 or less ends it at once on
   * the calling thread.
   */
  private void handleUnspoken(final String utterance) {
    final long delay = mTtsAdapter.onUnspokenUtterance(utterance);
    final Thread timedTextEnd = new Thread(() -> {
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      // Runs on the background thread; onTextEnd is synchronized, so it waits for any service call
      // holding the lock.
      onTextEnd(utterance, -1, false);
    });
    if (delay > 0) {
      timedTextEnd.start();
    } else {
      onTextEnd(utterance, -1, false);
    }
  }

  public static synchronized boolean isPlaybackEnabled() {
    if (sInstance != null) {
      return sInstance.playbackEnabled;
    }
    return false;
  }

  public static boolean isSpeaking() {
    TtsVoice ttsVoice = getCurrentTtsVoice();
    return ttsVoice != null && ttsVoice.getTts().isSpeaking();
  }

  /**
   * Keeps the listener for handleTtsStandardInitialized and creates the standard engine. That
   * engine is registered in mTtsMap at once, but voices arrive only after its init callback runs
   * onTtsStandardInitialized.
   */
  public void start(final ServiceInitializedListener serviceInitializedListener) {
    this.serviceInitializedListener = serviceInitializedListener;
    Context context = mContext.get();
    TextToSpeech.OnInitListener initListener = (status) -> {
      mTtsAdapter.debugLog("TTS initialized with status " + status);
      onTtsStandardInitialized();
    };
    ttsStandard = new TtsStandard(context, initListener, mTtsAdapter::onUnspokenUtterance);
    // Only text start and end are wired for this engine; word position listeners are set on the
    // additional engines in handleTtsStandardInitialized.
    ttsStandard.setTextStartListener(this);
    ttsStandard.setTextEndListener(this);
    mTtsMap.put(ttsStandard.getId(), ttsStandard);
  }

  public void stop() {
    // Shuts down every non-null engine in the map, standard one included.
    for (Tts tts : mTtsMap.values()) {
      if (tts != null) {
        tts.shutdown();
      }
    }
  }

  /**
   * Standard-engine voices are appended first, marked as system voices, so they take the lowest
   * indexes. The flavor configuration then creates further engines and passes them to
   * handleTtsStandardInitialized.
   */
  private void onTtsStandardInitialized() {
    if (ttsStandard != null) {
      appendVoices(ttsStandard.getVoices(), true);
    }
    FlavorConfig.createAdditionalTtsInstances(mTtsAdapter, (tts) -> handleTtsStandardInitialized(tts));
  }

  public static void addAudioEndListener(TtsAudioEndListener listener) {
    TtsService service = sInstance;
    service.audioEndListeners.addUnique(listener);
  }

  public static void addTextEndListener(TtsTextEndListener listener) {
    sInstance.textEndListeners.addUnique(listener);
  }

  public static void addTextStartListener(TtsTextStartListener listener) {
    sInstance.textStartListeners.addUnique(listener);
  }

  public static void addWordPosListener(TtsWordPosListener tl) {
    sInstance.wordPosListeners.addUnique(tl);
  }

  public static void addToastEndListener(TtsToastEndListener tl) {
    sInstance.toastEndListeners.addUnique(tl);
  }

  public static void addToastStartListener(TtsToastStartListener tl) {
    sInstance.toastStartListeners.addUnique(tl);
  }

  /**
   * The new listener first receives the current state and then is added. A failure in that first
   * delivery is logged, and the listener is still registered. Duplicates are not filtered here.
   */
  public void addVoiceConfigurationListener(VoiceConfigurationListener listener) {
    try {
      listener.onCurrentVoiceChanged(getCurrentVoice());
      listener.onVoicesChanged(Arrays.asList(getVoices()));
    } catch (Exception e) {
      mTtsAdapter.debugLog("Update current voice listener failed");
    }
    this.voiceConfigurationListeners.add(listener);
  }

  /**
   * Appends to the queue without disturbing the current playback.
   */
  public static void enqueue(String audioClip, String audioFile, float audioStart, float audioEnd) {
    if (sInstance == null) {
      return;
    }
    AudioPlayback playback = sInstance.new AudioPlayback(audioClip, audioFile, audioStart, audioEnd);
    sInstance.onNewPlaybackInstance(playback, true);
  }

  public static int enqueue(int resourceId) {
    return enqueue(new SpeechText(getContext().getString(resourceId)));
  }

  /**
   * Returns the new speech id, which text callbacks for it will carry, or 0 without a service.
   */
  public static int enqueue(SpeechText text) {
    if (sInstance != null) {
      SpeechPlayback playback = sInstance.new SpeechPlayback(text);
      sInstance.onNewPlaybackInstance(playback, true);
      return playback.id;
    }
    return 0;
  }

  public static int enqueue(String text) {
    return enqueue(new SpeechText(text));
  }

  public static int enqueue(int resourceId, String... formatArgs) {
    String format = getContext().getString(resourceId);
    return enqueue(new SpeechText(String.format(format, formatArgs)));
  }

  public int getLastWordLength() {
    return lastWordLength;
  }

  public int getLastWordPos() {
    return lastWordPos;
  }

  /**
   * Sends the toast on a new thread, so the caller does not wait for sendToast's lock. Off the
   * main thread, the prefix sound is played blocking.
   */
  public void postToast(final TtsToast ttsToast) {
    Runnable runnable = () -> sendToastInternal(ttsToast);
    new Thread(runnable, "TtsService.postToast()").start();
  }

  /**
   * A hard interrupt empties the toast queue and stops speech. The current playback is then
   * stopped in every case, and the toast either starts now or waits behind the current toast.
   */
  public void sendToast(TtsToast toast) {
    if (toast.mHardInterrupt) {
      clearToastQueue();
      // keepPlayback true leaves mCurrentPlayback set while stopping it and releasing any current
      // toast.
      stopTts(true);
    }
    synchronized (this) {
      if (mCurrentPlayback != null) {
        // The playback is stopped but stays current, so when the toast ends feedTts restarts it
        // from its beginning. A SpeechPlayback also reports the stop to its text end listeners.
        mCurrentPlayback.stop();
      }
      if (mCurrentToast == null) {
        mCurrentToast = toast;
        TtsVoice ttsVoice = getCurrentTtsVoice();
        // && binds tighter than ||. The toast goes unspoken when playback is disabled and the
        // toast may not play then, or when no voice exists at all.
        if (!playbackEnabled && !toast.playWhenDisabled() || ttsVoice == null) {
          handleUnspoken(toast.getUtterance());
        } else {
          if (mCurrentToast.getPrefixSoundResourceId() > 0) {
            // Play the prefix sound synchronously unless on the main thread
            boolean blocking = Looper.getMainLooper() != Looper.myLooper();
            mAudioPlayer.play(mCurrentToast.getPrefixSoundResourceId(), blocking);
          }
          if (mCurrentToast.getUtterance().isEmpty()) {
            // An empty utterance is not sent to the engine; onTextEnd is called directly, and
            // since the text equals the current toast's, the toast is released and the queues
            // advance.
            onTextEnd(mCurrentToast.getUtterance(), nextSpeechId++, false);
          } else {
            ttsVoice.getTts().speak(mCurrentToast.getUtterance(), nextSpeechId++);
          }
        }
      } else {
        // Another toast is still current, so this one waits; feedTts takes it before any queued
        // playback.
        synchronized (mToastQueue) {
          mToastQueue.add(toast);
        }
      }
    }
  }

  /**
   * queue false replaces the current playback and clears the queue; true appends.
   */
  public static void play(String key, Uri uri, float startSeconds, boolean queue) {
    if (sInstance == null) {
      return;
    }
    StreamPlayback playback = sInstance.new StreamPlayback(key, uri, startSeconds);
    sInstance.onNewPlaybackInstance(playback, queue);
  }

  /**
   * Replaces whatever is playing and discards the queue.
   */
  public static void play(String audioClip, String audioFile, float audioStart, float audioEnd) {
    if (sInstance == null) {
      return;
    }
    AudioPlayback playback = sInstance.new AudioPlayback(audioClip, audioFile, audioStart, audioEnd);
    sInstance.onNewPlaybackInstance(playback, false);
  }

  public static void play(String audioClip, String audioFile, float audioStart, float audioEnd, boolean queue) {
    if (sInstance == null) {
      return;
    }
    AudioPlayback playback = sInstance.new AudioPlayback(audioClip, audioFile, audioStart, audioEnd);
    sInstance.onNewPlaybackInstance(playback, queue);
  }

  public static void play(int resourceId) {
    if (sInstance == null) {
      return;
    }
    // Prefixes the clip key so it names a resource; resource 42 gives "res:42".
    String resourceKey = "res:" + resourceId;
    ResourcePlayback playback = sInstance.new ResourcePlayback(resourceKey, resourceId);
    sInstance.onNewPlaybackInstance(playback, false);
  }

  /**
   * Listeners hear every clip end, but the queue advances only when the clip id matches the
   * current playback. With keepPlayback true, that playback stays current and feedTts starts no
   * new playback, though a queued toast still plays.
   */
  private synchronized void onAudioClipEnd(String audioClip, String audioFile, float audioStart, float audioEnd, boolean keepPlayback) {
    audioEndListeners.notifyListeners(audioClip, audioFile, audioStart, audioEnd, keepPlayback);
    if (mCurrentPlayback != null && mCurrentPlayback.equalsAudioClip(audioClip)) {
      mCurrentPlayback.onEnd();
      if (!keepPlayback) {
        mCurrentPlayback = null;
      }
      feedTts(keepPlayback);
    }
  }

  private synchronized void feedTts() {
    feedTts(false);
  }

  /**
   * Picks the next thing to play, and a queued toast always wins. Otherwise, unless keepPlayback
   * is set, it starts the current playback, or pops the next queued one if none is current. Does
   * nothing while disabled or when re-entered.
   */
  private synchronized void feedTts(boolean keepPlayback) {

    if (mFeedTtsRecursionGuard || !playbackEnabled) {
      return;
    }
    try {
      mFeedTtsRecursionGuard = true;
      TtsToast toast = popToastQueue();
      if (toast != null) {
        // Releases a toast still held before the next one becomes current.
        releaseCurrentToast();
        mCurrentToast = toast;
        TtsVoice ttsVoice = getCurrentTtsVoice();
        if (ttsVoice != null) {
          // Toast text is spoken as given, without getTtsString conversion.
          ttsVoice.getTts().speak(mCurrentToast.getUtterance(), nextSpeechId++);
        } else {
          handleUnspoken(mCurrentToast.getUtterance());
        }
      } else {
        if (!keepPlayback) {
          if (mCurrentPlayback == null) {
            mCurrentPlayback = popPlaybackQueue();
          }
          if (mCurrentPlayback != null) {
            // start does nothing for a playback already playing, so repeated feedTts calls while
            // it plays do not restart it.
            mCurrentPlayback.start();
          }
        }
      }
    } finally {
      // Cleared in finally so an exception from speaking does not leave feeding blocked for good.
      mFeedTtsRecursionGuard = false;
    }
  }

  /**
   * Translates index from a spoken string to the corresponding index in the span used as input to the constructor.
   *
   * @param spannable span used as input to the constructor
   * @param index     index of character the spoken string
   * @return corresponding index in the span
   */
  public static int fromTtsToDisplayIndex(SpeechText spannable, int index) {
    TtsVoice currentVoice = getCurrentTtsVoice();
    // Without a voice no conversion is done and the index is returned unchanged.
    if (currentVoice == null) {
      return index;
    }
    return currentVoice.getTts().toDisplayIndex(spannable, index);
  }

  /**
   * Get the string to speak for the specified spannable.
   *
   * @param spannable Spannable.
   * @return String to speak.
   */
  public static String getTtsString(SpeechText spannable) {
    TtsVoice currentVoice = getCurrentTtsVoice();
    // Without a voice the plain text is used.
    if (currentVoice == null) {
      return spannable.getText();
    }
    return currentVoice.getTts().getTtsString(spannable);
  }

  /**
   * If a TtsToast is currently being displayed, the callback from the current TtsVoice will call onTextEnd.
   * However, if there are no TtsVoice available, call onTextEnd manually.
   */
  @Override
  public synchronized void onTextEnd(String text, int speechId, boolean keepPlayback) {
    // Any end, matched or not, resets the started flag and drops buffered word positions, so they
    // do not carry over to the next utterance.
    textStarted = false;
    wordPosToSend.clear();
    // A playback is matched by speech id, a toast by utterance text; the playback branch is tried
    // first.
    if (mCurrentPlayback != null && mCurrentPlayback.equalsUtterance(speechId)) {
      mCurrentPlayback.onEnd();
      if (!keepPlayback) {
        mCurrentPlayback = null;
      }
      textEndListeners.notifyListeners(text, speechId, keepPlayback);
      feedTts(keepPlayback);
    } else if (mCurrentToast != null && text.equals(mCurrentToast.getUtterance())) {
      releaseCurrentToast();
      toastEndListeners.notifyListeners(text, speechId, keepPlayback);
      feedTts();
    }
  }

  @Override
  public synchronized void onTextStart(String text, int speechId) {
    // Start events for anything but the current playback or toast are ignored.
    if (mCurrentPlayback != null && mCurrentPlayback.equalsUtterance(speechId)) {
      textStarted = true;
      textStartListeners.notifyListeners(text, speechId);
      if (!wordPosToSend.isEmpty()) {
        // Buffered entries are consumed two at a time as position and length.
        for (int i = 0; i < wordPosToSend.size(); i += 2) {
          int wordPos = wordPosToSend.get(i);
          int wordLength = wordPosToSend.get(i + 1);
          wordPosListeners.notifyListeners(wordPos, wordLength);
        }
        wordPosToSend.clear();
      }
    } else if (mCurrentToast != null && text.equals(mCurrentToast.getUtterance())) {
      toastStartListeners.notifyListeners(text, speechId);
    }
  }

  @Override
  public synchronized void onWordPos(int wordPos, int wordLength) {
    // Word positions are tracked only for a playback, not while a toast is current. The latest one
    // is kept for getLastWordPos and getLastWordLength.
    if (mCurrentToast == null && mCurrentPlayback != null) {
      lastWordPos = wordPos;
      lastWordLength = wordLength;
      if (textStarted) {
        wordPosListeners.notifyListeners(wordPos, wordLength);
      } else {
        wordPosToSend.add(wordPos);
        wordPosToSend.add(wordLength);
      }
    }
  }

  /**
   * keepPlayback here means queueing. With false, the queue is cleared, a current media playback
   * is stopped and the current playback is dropped before adding; a current SpeechPlayback is
   * dropped without stop being called on it. A toast the engine is no longer speaking is released
   * first, and feeding starts only when no toast is current.
   */
  private synchronized void onNewPlaybackInstance(PlaybackInstance playback, boolean keepPlayback) {
    TtsVoice defaultVoice = getCurrentTtsVoice();
    if (defaultVoice != null && !defaultVoice.getTts().isSpeaking()) {
      releaseCurrentToast();
    }
    if (!keepPlayback) {
      clearPlaybackQueue();
      if (mCurrentPlayback instanceof MediaPlayback) {
        mCurrentPlayback.stop();
      }
      mCurrentPlayback = null;
    }
    synchronized (mPlaybackQueue) {
      mPlaybackQueue.add(playback);
    }
    if (mCurrentToast == null) {
      feedTts();
    }
  }

  public static void pausePlayback() {
    if (sInstance != null) {
      sInstance.pausePlaybackInternal();
    }
  }

  private synchronized void pausePlaybackInternal() {
    if (mCurrentPlayback != null) {
      mCurrentPlayback.pause();
    }
  }

  private PlaybackInstance popPlaybackQueue() {
    synchronized (mPlaybackQueue) {
      if (mPlaybackQueue.size() > 0) {
        return mPlaybackQueue.poll();
      }
      return null;
    }
  }

  private TtsToast popToastQueue() {
    synchronized (mToastQueue) {
      if (mToastQueue.size() > 0) {
        return mToastQueue.poll();
      }
      return null;
    }
  }

  /**
   * Re-initializes TTS.
   */
  public static synchronized void reinitialize() {
    // Shuts down every engine except the standard one and keeps only that engine in the map. It
    // then reruns voice discovery, so additional engines are recreated and a voice is selected
    // again.
    for (Tts tts : sInstance.mTtsMap.values()) {
      if (tts != null && tts != sInstance.ttsStandard) {
        tts.shutdown();
      }
    }
    sInstance.mTtsMap.clear();
    sInstance.mTtsMap.put(sInstance.ttsStandard.getId(), sInstance.ttsStandard);
    // Clearing the voices resets currentVoice to the first index until the selected voice is
    // activated again. In between, voice lookups may index an empty list.
    sInstance.mVoices.clear();
    sInstance.currentVoice = 0;
    sInstance.onTtsStandardInitialized();
  }

  /**
   * Lets the toast release what it holds, then clears it, so sendToast and onNewPlaybackInstance
   * treat no toast as current.
   */
  private void releaseCurrentToast() {
    if (mCurrentToast != null) {
      mCurrentToast.release();
      mCurrentToast = null;
    }
  }

  public static void removeAudioEndListener(TtsAudioEndListener listener) {
    sInstance.audioEndListeners.remove(listener);
  }

  public static void removeTextEndListener(TtsTextEndListener tl) {
    sInstance.textEndListeners.remove(tl);
  }

  public static void removeTextStartListener(TtsTextStartListener tl) {
    sInstance.textStartListeners.remove(tl);
  }

  public static void removeWordPosListener(TtsWordPosListener tl) {
    sInstance.wordPosListeners.remove(tl);
  }

  public static void removeToastEndListener(TtsToastEndListener tl) {
    sInstance.toastEndListeners.remove(tl);
  }

  public static void removeToastStartListener(TtsToastStartListener tl) {
    sInstance.toastStartListeners.remove(tl);
  }

  public void removeVoiceConfigurationListener(VoiceConfigurationListener listener) {
    this.voiceConfigurationListeners.remove(listener);
  }

  public static void resumePlayback() {
    if (sInstance != null) {
      sInstance.resumePlaybackInternal();
    }
  }

  private synchronized void resumePlaybackInternal() {
    if (mCurrentPlayback != null) {
      mCurrentPlayback.resume();
    }
  }

  public static void seekTo(int time) {
    if (sInstance != null) {
      sInstance.seekToInternal(time);
    }
  }

  private synchronized void seekToInternal(int time) {
    if (mCurrentPlayback != null) {
      mCurrentPlayback.seekTo(time);
    }
  }

  public static synchronized void setAudioRootPath(String rootPath) {
    sInstance.mAudioPlayer.setRootPath(rootPath);
  }

  public static synchronized void setPitch(float pitch) {
    // Affects only the current voice's engine and is not saved; setActive later reapplies the
    // adapter's pitch.
    TtsVoice voice = getCurrentTtsVoice();
    if (voice != null) {
      voice.getTts().setPitch(pitch);
    }
  }

  public static void setLanguage(Locale locale) {
    // Applied to every engine in the map, whether or not it backs the current voice.
    for (Tts tts : sInstance.mTtsMap.values()) {
      tts.setLanguage(locale);
    }
  }

  /**
   * Disabling stops speech and drops the current playback and toast but leaves both queues.
   * Enabling only sets the flag, and queued items start on the next feedTts call.
   */
  public static synchronized void setPlaybackEnabled(boolean enable) {
    if (sInstance == null) {
      return;
    }
    sInstance.playbackEnabled = enable;
    if (!enable) {
      sInstance.stopTts(false);
    }
  }

  public static synchronized void setSpeechRate(float speechRate) {
    // Affects only the current voice's engine; setActive later reapplies the adapter's rate.
    TtsVoice voice = getCurrentTtsVoice();
    if (voice != null) {
      voice.getTts().setSpeechRate(speechRate);
    }
  }

  public static int speak(String text) {
    return speak(new SpeechText(text));
  }

  public static int speak(int resourceId) {
    return speak(new SpeechText(getContext().getString(resourceId)));
  }

  /**
   * Enqueue playback instance and return speech id or zero if service not initialized.
   */
  public static int speak(SpeechText text) {
    if (sInstance != null) {
      SpeechPlayback playback = sInstance.new SpeechPlayback(text);
      // false replaces: the queue is cleared and this text plays next, unlike enqueue.
      sInstance.onNewPlaybackInstance(playback, false);
      return playback.id;
    }
    return 0;
  }

  public static int speak(String text, boolean queue) {
    return speak(new SpeechText(text), queue);
  }

  public static int speak(int resourceId, boolean queue) {
    return speak(new SpeechText(getContext().getString(resourceId)), queue);
  }

  public static int speak(SpeechText text, boolean queue) {
    if (sInstance != null) {
      SpeechPlayback playback = sInstance.new SpeechPlayback(text);
      sInstance.onNewPlaybackInstance(playback, queue);
      return playback.id;
    }
    return 0;
  }

  public static int speak(int resourceId, String... formatArgs) {
    String format = getContext().getString(resourceId);
    return speak(new SpeechText(String.format(format, formatArgs)));
  }

  public static void stopAudioOnly() {
    if (sInstance != null) {
      // Stops the current playback only if it is file, stream or resource audio.
      sInstance.stopPlaybackOfKind(MediaPlayback.class);
    }
  }

  /**
   * Stops playback of instance of specified kind.
   */
  private synchronized <T extends BasePlayback> void stopPlaybackOfKind(Class<T> kind) {
    // isInstance is false for null, so nothing happens when no playback is current or it is of
    // another kind. No next item is started here.
    if (kind.isInstance(mCurrentPlayback)) {
      mCurrentPlayback.stop();
      mCurrentPlayback = null;
    }
  }

  public static void stopPlayback() {
    if (sInstance == null) {
      return;
    }
    sInstance.stopPlayback(false);
  }

  private synchronized void stopPlayback(boolean keepPlayback) {
    if (mCurrentPlayback != null) {
      mCurrentPlayback.stop();
      if (!keepPlayback) {
        mCurrentPlayback = null;
      }
    }
  }

  public static void stopTtsOnly() {
    if (sInstance != null) {
      // Stops the current playback only if it is speech.
      sInstance.stopPlaybackOfKind(SpeechPlayback.class);
    }
  }

  public static synchronized void stopTts() {
    sInstance.stopTts(false);
  }

  /**
   * Sends an empty utterance under a fresh id to the current engine, stops the current playback
   * and releases any toast. Queues are left intact and nothing new starts.
   */
  private synchronized void stopTts(boolean keepPlayback) {
    TtsVoice defaultVoice = getCurrentTtsVoice();
    if (defaultVoice != null) {
      defaultVoice.getTts().speak("", nextSpeechId++);
    }
    if (mCurrentPlayback != null) {
      mCurrentPlayback.stop();
      if (!keepPlayback) {
        mCurrentPlayback = null;
      }
    }
    releaseCurrentToast();
  }

  public static void unsetContext() {
    if (sInstance != null && sInstance.mContext != null) {
      sInstance.mContext.clear();
    }
  }

  /**
   * Receives voice changes; addVoiceConfigurationListener delivers the current voice and the full
   * list immediately on registration.
   */
  public interface VoiceConfigurationListener {
    void onCurrentVoiceChanged(Voice currentVoice);

    void onVoicesChanged(List<Voice> voices);
  }

  public interface OnAdditionalTtsInstancesCreatedListener {
    void onAdditionalTtsInstancesCreated(List<Tts> tts);
  }

}
