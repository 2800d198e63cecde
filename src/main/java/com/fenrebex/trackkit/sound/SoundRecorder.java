/*
 * Records microphone audio into an MPEG-4/AAC file at fileDir/fileName. The constructor only
 * stores the path. Each start builds a new MediaRecorder, creates the directory and the file if
 * needed, prepares the recorder and begins recording. Stop finishes and releases that recorder.
 * getDuration measures elapsed wall time from a System.nanoTime stamp taken at start; it does not
 * ask the recorder.
 */
package com.fenrebex.trackkit.sound;

import android.media.MediaRecorder;

import com.fenrebex.trackkit.debug.Debugger;

import java.io.File;
import java.io.IOException;

/**
 * Sound recorder class used to record audio tracks with device microphone
 */
public class SoundRecorder {

  private boolean recording = false;
  private MediaRecorder recorder = null;
  private String fileName = null;
  private String fileDir = null;
  /**
   * System.nanoTime value taken when recording began; it means something only while recording is
   * true.
   */
  private long startTime = 0;

  public SoundRecorder(String _fileName, String _fileDir) {
    fileDir = _fileDir;
    fileName = _fileName;
  }

  public boolean isRecording() {
    return recording;
  }

  public boolean start() {
    boolean result = false;
    try {
      if (!recording) {
        recorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the encoder, so these calls
        // must stay in this order.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        File file = new File(fileDir);
        // Missing parent directories are created and opened to all users, because ownerOnly is
        // false.
        if (!file.exists()) {
          file.mkdirs();
          file.setExecutable(true, false);
          file.setReadable(true, false);
          file.setWritable(true, false);
        }
        file = new File(file, fileName);
        // createNewFile leaves an existing file in place; the recorder then writes to that same
        // path.
        file.createNewFile();
        file.setExecutable(true, false);
        file.setReadable(true, false);
        file.setWritable(true, false);
        recorder.setOutputFile(fileDir + "/" + fileName);

        try {
          recorder.prepare();
        }
        catch (IOException ex) {
          // A failed prepare returns false without reporting to Debugger, and recording stays
          // false.
          return result;
        }
        recorder.start();
        startTime = System.nanoTime();
        recording = true;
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
      if (recording) {
        recorder.stop();
        recorder.release();
        // Dropping the reference means the next start builds a fresh recorder.
        recorder = null;
        recording = false;
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public int getDuration() {
    int duration = 0;
    try {
      if (recording) {
        // Nanoseconds divided by 1e9 truncate to whole seconds, e.g. 2.7e9 ns gives 2. When not
        // recording, the result is 0.
        duration = (int) ((System.nanoTime() - startTime) / 1000000000);
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return duration;
  }
}
