/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult of the YouTube
 * Android Player API (served nowhere). The app uses it as a type only.
 */
package com.google.android.youtube.player;

/** Why a player could not be made; the stand-in always makes one. */
public enum YouTubeInitializationResult {
    SUCCESS
}
