/*
 * Plays one audio file at fileDir/fileName through a single Android MediaPlayer, which the
 * constructor prepares synchronously so that start can begin playback at once. A local playing
 * flag gates start and stop, and the completion callback clears it before notifying the listener.
 * Stop pauses and rewinds rather than stopping, so a later start replays from the beginning.
 * Failures are passed to Debugger rather than thrown, so callers only see default return values.
 */
package com.fenrebex.trackkit.sound;

import android.media.MediaPlayer;

import com.fenrebex.trackkit.debug.Debugger;

import java.io.File;
import java.util.Date;

/**
 * Sound player class used to play audio files
 */
public class SoundPlayer {

  private MediaPlayer player = null;
  private String fileName = null;
  private String fileDir = null;
  /**
   * Set by a successful start and cleared by stop, release or completion; start and stop check
   * this flag rather than querying the MediaPlayer's state.
   */
  private boolean playing = false;
  private Date fileDate = null;

  private SoundPlayerListener delegate = null;

  public SoundPlayer(String _fileName, String _fileDir, SoundPlayerListener listener) {
    try {
      fileDir = _fileDir;
      fileName = _fileName;
      delegate = listener;

      // Create MediaPlayer
      player = new MediaPlayer();
      // Clearing playing first means a later start is accepted again once playback has run to the
      // end.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          playing = false;
          if(delegate != null) {
            delegate.compleat();
          }
        }
      });
      File file = new File(_fileDir + "/" + _fileName);
      // File.lastModified returns 0 for a missing file, which gives the 1970 epoch date rather
      // than null.
      fileDate = new Date(file.lastModified());
      player.setDataSource(file.getAbsolutePath());
      // prepare blocks until the file can be played, so construction costs the time it takes to
      // open and parse the file.
      player.prepare();

    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public boolean isPlaying() {
    return playing;
  }

  /**
   * Returns true only when this call started playback; it returns false when already playing or
   * when start threw.
   */
  public boolean start() {
    boolean result = false;
    try {
      if (!playing) {
        player.start();
        playing = true;
        result = true;
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return result;
  }

  public void stop() {
    try {
      if (playing) {
        // Pausing and seeking to 0, rather than calling MediaPlayer.stop, keeps the player
        // prepared, so start can run again without another prepare.
        player.pause();
        player.seekTo(0);
        playing = false;
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  /**
   * Frees the MediaPlayer; the player is not used after this.
   */
  public void release() {
    try {
      player.release();
      playing = false;
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public int getDuration() {
    int duration = 0;
    try {
      if (player != null) {
        // MediaPlayer reports milliseconds, and integer division truncates to whole seconds, e.g.
        // 2999 ms gives 2.
        duration = player.getDuration() / 1000;
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return duration;
  }

  public int getCurrentDuration() {
    int duration = 0;
    try {
      // Reports 0 whenever playing is false, including after stop or completion.
      if (playing) {
        duration = player.getCurrentPosition() / 1000;
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return duration;
  }

  public Date getFileDate() {
    Date result = null;
    try {
      if (fileDate != null) {
        result = fileDate;
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return result;
  }
}
