package com.fenrebex.trackkit.sound;

/**
 * Interface for SoundPlayer
 */
public interface SoundPlayerListener {
  /**
   * Called from the player's completion callback when the file plays to its end.
   */
  void compleat();
}
