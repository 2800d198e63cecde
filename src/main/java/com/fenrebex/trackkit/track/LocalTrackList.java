/*
 * Holds the app-wide list of TrackCache summaries as an enum singleton and mirrors it, as Gson
 * JSON, in tracks/tracksList.trklist under the TrackKit directory. The list is loaded from that
 * file when the singleton is created. A missing file starts an empty list. A file that parses to
 * no list sets damaged, and restoreTrackList can then rebuild the list on a background thread from
 * each track directory's track.json. Each method that changes the list updates memory and then
 * rewrites the whole file.
 */
package com.fenrebex.trackkit.track;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.fenrebex.trackkit.AdditionalFunctions;
import com.fenrebex.trackkit.debug.Debugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Local track list contains list of caches of tracks saved to storage
 * Also, list is saved as JSON to tracks/tracksList.trklist
 */
public enum LocalTrackList {
  INSTANCE;

  private TrackListManager trackListManager;

  /**
   * Set when the list file exists but yields no manager or no list; only a finished restore clears
   * it.
   */
  public boolean damaged = false;
  /**
   * True from the call to restoreTrackList until the rebuilt list has been saved on the handler's
   * thread.
   */
  public boolean restoring = false;

  public RestoreTrackListInterface restoreDelegate;

  public TrackListManager getTrackListManager() {
    return trackListManager;
  }

  /**
   * Initialization of singleton instance
   * Also, track list is reading here
   */
  LocalTrackList() {
    // Enum constants are built when the class is first used, so the list file is read
    // synchronously on the thread that first touches LocalTrackList.
    getTrackList();
  }

  public void getTrackList() {
    try {
      File tracksDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks");
      File file = new File(tracksDir, "tracksList.trklist");
      if (file.exists()) {
        FileInputStream fis = new FileInputStream(file);
        InputStreamReader isr = new InputStreamReader(fis);

        BufferedReader bufferReader = new BufferedReader(isr);

        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops line breaks; JSON does not need them between tokens.
        while ((line = bufferReader.readLine()) != null) {
          sb.append(line);
        }

        bufferReader.close();
        isr.close();
        fis.close();

        try {
          Gson gson = new Gson();
          // Gson returns null for empty input, so an empty file leads to damaged. If parsing
          // throws, trackListManager keeps its previous value, which is null on the first load.
          trackListManager = gson.fromJson(sb.toString(), TrackListManager.class);
        }
        catch (JsonSyntaxException ignored) {

        }

        if (trackListManager == null || trackListManager.trackList == null) {
          damaged = true;
        }
      }
      else {
        trackListManager = new TrackListManager();
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public void saveTrackList() {
    try {
      // Nothing is written while the list is missing, so a damaged file is not overwritten with an
      // empty list.
      if (trackListManager != null && trackListManager.trackList != null) {
        File tracksDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks");
        if (!tracksDir.exists()) {
          // mkdir creates only the final level, so trackKitDirectory must already exist.
          tracksDir.mkdir();
          tracksDir.setExecutable(true, false);
          tracksDir.setReadable(true, false);
          tracksDir.setWritable(true, false);
        }
        File file = new File(tracksDir, "tracksList.trklist");
        File newFile = new File(tracksDir, "tracksList_new.trklist");

        // The JSON is first written to tracksList_new.trklist and then renamed onto the real file,
        // so a write cut short leaves the previous list readable.
        FileOutputStream fos = new FileOutputStream(newFile);
        Gson gson = new Gson();
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        fos.write(gson.toJson(trackListManager).getBytes());
        fos.close();

        if (newFile.renameTo(file)) {
          newFile.delete();
        }
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  private void deleteTrackDir(String name) {
    try {
      File trackDir = new File(AdditionalFunctions.trackKitDirectory(),
                               "tracks/" + name);
      AdditionalFunctions.deleteDir(trackDir);
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  /**
   * Removes text from the last dot onward, e.g. "run.gpx" gives "run", "a.b.c" gives "a.b", and
   * "noext" is returned unchanged.
   */
  private String stripExtension(String str) {
    String result = null;
    if (str == null) {
      result = null;
    }
    else {
      int pos = str.lastIndexOf(".");
      if (pos != -1) {
        result = str.substring(0, pos);
      }
      else {
        result = str;
      }
    }
    return result;
  }

  public void restoreTrackList() {
    try {
      // A Handler created here posts to the calling thread's Looper, so this method must be called
      // on a thread that has one.
      final Handler handler = new Handler();
      restoring = true;

      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {

          TrackListManager trackListManagerNew = new TrackListManager();
          trackListManagerNew.restored = true;

          File tracksDir = new File(AdditionalFunctions.trackKitDirectory(), "tracks");
          if (tracksDir.exists()) {
            // Each subdirectory that holds a track.json is treated as one track.
            for (File subFile : tracksDir.listFiles()) {
              if (subFile.isDirectory()) {
                File trackFile = new File(subFile, "track.json");
                if (trackFile.exists()) {
                  try {
                    JsonReader reader = new JsonReader(new FileReader(trackFile));
                    Track track;
                    try {
                      track = new Gson().fromJson(reader, Track.class);
                    }
                    finally {
                      reader.close();
                    }
                    // The TrackCache constructor sets editDate to now and leaves serverId at -1,
                    // so server ids are not recovered.
                    TrackCache trackCache = new TrackCache(track, stripExtension(subFile.getName()));
                    trackListManagerNew.trackList.add(trackCache);
                  }
                  catch (Exception ignored) {

                  }
                }
              }
            }
          }

          // The list is swapped in on the worker thread, before the save below runs on the
          // handler's thread.
          trackListManager = trackListManagerNew;

          handler.post(new Runnable() {
            @Override
            public void run() {
              saveTrackList();
              damaged = false;
              restoring = false;
              if (restoreDelegate != null) {
                restoreDelegate.restoreEnd();
              }
            }
          });
        }
      });
      thread.start();
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public void addTrackCache(TrackCache trackCache) {
    try {
      trackListManager.trackList.add(trackCache);
      saveTrackList();
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public int getTracksCount() {
    int result = 0;
    try {
      result = trackListManager.trackList.size();
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return result;
  }

  /**
   * An out-of-range index makes getTrackCache return null, and the null getFileName call throws
   * into the catch, so nothing is deleted or removed.
   */
  public void deleteTrackCacheWithIndex(int index) {
    try {
      deleteTrackDir(getTrackCache(index).getFileName());
      trackListManager.trackList.remove(index);
      saveTrackList();
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public void deleteTrackCache(ArrayList<TrackCache> array) {
    try {
      for (TrackCache element : array) {
        deleteTrackDir(element.getFileName());
        // TrackCache does not override equals, so remove matches by identity; elements must be the
        // instances held in this list, e.g. taken from getCopyLocalTrackList.
        trackListManager.trackList.remove(element);
      }
      saveTrackList();
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
  }

  public TrackCache getTrackCache(int index) {
    TrackCache result = null;
    try {
      result = trackListManager.trackList.get(index);
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return result;
  }

  /**
   * Linear scan that returns the first match; searching for -1 finds the first cache with no
   * server id.
   */
  public TrackCache getTrackCacheWithServerID(int serverId) {
    try {
      if (trackListManager.trackList.size() > 0) {
        Iterator<TrackCache> iterator = trackListManager.trackList.iterator();
        while (iterator.hasNext()) {
          TrackCache trackCache = iterator.next();
          if (trackCache.getServerId() == serverId) {
            return trackCache;
          }
        }
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return null;
  }

  public int indexOfTrack(TrackCache track) {
    int result = -1;
    try {
      if (trackListManager.trackList.size() > 0) {
        // Uses identity, as remove does; returns -1 when the track is absent.
        result = trackListManager.trackList.indexOf(track);
      }
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return result;
  }

  public ArrayList<TrackCache> getCopyLocalTrackList() {
    ArrayList<TrackCache> result = null;
    try {
      // ArrayList.clone is shallow: callers get a new list holding the same TrackCache objects.
      result = (ArrayList<TrackCache>) trackListManager.trackList.clone();
    }
    catch (Exception ex) {
      new Debugger(ex, this);
    }
    return result;
  }

  /**
   * Shape stored as JSON, with restored and trackList as its keys.
   */
  public class TrackListManager {
    public boolean restored = false;
    public ArrayList<TrackCache> trackList = new ArrayList<TrackCache>();
  }
}
