package com.fenrebex.trackkit.track;

/**
 * Delegate method for RestoreTrackList
 */
public interface RestoreTrackListInterface {
  /**
   * Runs on the restoring Handler's thread, after the rebuilt list is saved and damaged and
   * restoring are cleared.
   */
  void restoreEnd();
}
