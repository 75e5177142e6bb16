package se.synenia.tts;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** Plays one audio clip at a time (raw resource, file under the root path, or URI) through MediaPlayer. */
public class AudioPlayer {

  public interface Callback {
    /** keepPlayback is true when the clip was stopped, false when it ended or failed. */
    void onDone(boolean keepPlayback);
  }

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private String rootPath;
  private MediaPlayer player;
  private Callback callback;
  private boolean prepared;
  /**
   * -1 means play to the end of the clip.
   */
  private int endMs = -1;

  // Ends the clip at endMs; checked again after the time left, which stays put while paused.
  private final Runnable endCheck = new Runnable() {
    @Override
    public void run() {
      synchronized (AudioPlayer.this) {
        if (player == null || !prepared) {
          return;
        }
        // With endMs 5000 at position 3200, it checks again in 1800 ms.
        int left = endMs - player.getCurrentPosition();
        if (left <= 0) {
          // Reaching endMs counts as ended, not stopped.
          finish(player, false);
        } else {
          handler.postDelayed(this, left);
        }
      }
    }
  };

  public AudioPlayer(Context context) {
    this.context = context.getApplicationContext();
  }

  /** Folder that the file names given to play(String, ...) are relative to. */
  public synchronized void setRootPath(String rootPath) {
    this.rootPath = rootPath;
  }

  /** Plays a raw resource; blocking waits for its end unless called on a thread with a looper. */
  public void play(int resourceId, boolean blocking) {
    Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
    play(uri, 0f, -1f, blocking, null);
  }

  /** Plays audioFile from audioStart to audioEnd (seconds; an end not after the start plays to the end of the file). */
  public void play(String audioFile, float audioStart, float audioEnd, boolean blocking, Callback callback) {
    File file;
    synchronized (this) {
      file = new File(rootPath, audioFile);
    }
    play(Uri.fromFile(file), audioStart, audioEnd, blocking, callback);
  }

  /** Plays a URI (file, content or http) from startSeconds to its end. */
  public void play(Uri uri, float startSeconds, boolean blocking, Callback callback) {
    play(uri, startSeconds, -1f, blocking, callback);
  }

  private void play(Uri uri, float startSeconds, float endSeconds, boolean blocking, Callback callback) {
    CountDownLatch done = new CountDownLatch(1);
    // Seconds to whole milliseconds, truncated: 1.2345 gives 1234. An end not after the start
    // gives -1.
    start(uri, (int) (startSeconds * 1000), endSeconds > startSeconds ? (int) (endSeconds * 1000) : -1, keepPlayback -> {
      // Counted down on every way a clip ends: completion, error, endMs or stop.
      done.countDown();
      if (callback != null) {
        callback.onDone(keepPlayback);
      }
    });
    // The player's events arrive on the calling thread's looper when it has one, so such a thread must not wait for them.
    if (blocking && Looper.myLooper() == null) {
      try {
        done.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private synchronized void start(Uri uri, int startMs, int endMs, Callback callback) {
    // The previous clip's callback gets keepPlayback true before the new clip starts.
    stop();
    MediaPlayer mp = new MediaPlayer();
    player = mp;
    this.callback = callback;
    this.endMs = endMs;
    // pause, resume, seekTo and the getters do nothing until onPrepared.
    prepared = false;
    mp.setOnPreparedListener(p -> onPrepared(p, startMs));
    mp.setOnCompletionListener(p -> finish(p, false));
    mp.setOnErrorListener((p, what, extra) -> {
      finish(p, false);
      return true;
    });
    try {
      mp.setDataSource(context, uri);
      mp.prepareAsync();
    } catch (Exception e) {
      // A bad source finishes at once on this thread, so a blocking play returns straight away.
      finish(mp, false);
    }
  }

  private synchronized void onPrepared(MediaPlayer mp, int startMs) {
    // A late prepare of a clip already replaced is ignored.
    if (mp != player) {
      return;
    }
    prepared = true;
    // A start of 0 plays from the beginning without a seek.
    if (startMs > 0) {
      mp.seekTo(startMs);
    }
    mp.start();
    if (endMs > 0) {
      handler.post(endCheck);
    }
  }

  /** Releases mp if it is the current player and tells its callback. */
  private synchronized void finish(MediaPlayer mp, boolean keepPlayback) {
    // Events of a clip already replaced or finished are ignored.
    if (mp != player) {
      return;
    }
    // Cleared before the callback runs, so a callback that plays a new clip keeps that clip's own
    // callback.
    Callback cb = callback;
    handler.removeCallbacks(endCheck);
    player.release();
    player = null;
    callback = null;
    prepared = false;
    if (cb != null) {
      cb.onDone(keepPlayback);
    }
  }

  public synchronized void pause() {
    // prepared is only true while player is set, since finish clears both.
    if (prepared && player.isPlaying()) {
      player.pause();
    }
  }

  public synchronized void resume() {
    if (prepared && !player.isPlaying()) {
      player.start();
    }
  }

  /** Seeks to time in milliseconds. */
  public synchronized void seekTo(int time) {
    if (prepared) {
      player.seekTo(time);
    }
  }

  /** Stops and releases the current clip; its callback gets keepPlayback true. */
  public synchronized void stop() {
    if (player != null) {
      finish(player, true);
    }
  }

  /** Duration of the current clip in milliseconds, 0 when none is prepared. */
  public synchronized int getDuration() {
    return prepared ? player.getDuration() : 0;
  }

  /** Position in the current clip in milliseconds, 0 when none is prepared. */
  public synchronized int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : 0;
  }
}
