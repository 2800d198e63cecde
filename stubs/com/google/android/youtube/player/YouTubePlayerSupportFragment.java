/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerSupportFragment of the YouTube
 * Android Player API (served nowhere). A support-v4 Fragment with a plain blank view; initialize
 * answers on the main thread with a YouTubePlayer that plays nothing: play and pause change
 * isPlaying and call the playback listener.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    public YouTubePlayerSupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored and success always comes, unlike the real API, which needs
        // the YouTube app and can report onInitializationFailure.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new Player(), false);
            }
        });
    }

    /** Keeps the cued video and the playing state; a released player refuses every call. */
    private static final class Player implements YouTubePlayer {

        private String videoId;
        private boolean playing;
        private boolean released;
        private PlaybackEventListener listener;

        private void check() {
            if (released) {
                throw new IllegalStateException("This YouTubePlayer has been released");
            }
        }

        @Override
        public void cueVideo(String videoId) {
            check();
            this.videoId = videoId;
            if (playing) {
                playing = false;
                if (listener != null) {
                    listener.onStopped();
                }
            }
        }

        @Override
        public void play() {
            check();
            if (videoId != null && !playing) {
                playing = true;
                if (listener != null) {
                    listener.onPlaying();
                }
            }
        }

        @Override
        public void pause() {
            check();
            if (playing) {
                playing = false;
                if (listener != null) {
                    listener.onPaused();
                }
            }
        }

        @Override
        public boolean isPlaying() {
            check();
            return playing;
        }

        @Override
        public void release() {
            released = true;
            playing = false;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            check();
            this.listener = listener;
        }

        @Override
        public void setShowFullscreenButton(boolean show) {
            // The flag is ignored here, while the real player shows or hides its fullscreen
            // button.
            check();
        }
    }
}
