/*
 * A thread whose run loop keeps spinning until another thread calls setStopped(true).
 */
package com.fenrebex.trackkit.realtimetracking;

public class RealtimeTrackingThread extends Thread {

    /**
     * Volatile, so a write from another thread is seen by the loop in run.
     */
    private volatile boolean stopped = false;

    @Override
    public void run() {
        while (!isStopped()) {

        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
