/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayer of the YouTube Android Player API
 * (served nowhere). Only the members the app uses.
 */
package com.google.android.youtube.player;

/** A video player; the stand-in plays nothing. */
public interface YouTubePlayer {

    void cueVideo(String videoId);

    void play();

    void pause();

    boolean isPlaying();

    void release();

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setShowFullscreenButton(boolean show);

    /** What can make a player: YouTubePlayerSupportFragment. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }
}
