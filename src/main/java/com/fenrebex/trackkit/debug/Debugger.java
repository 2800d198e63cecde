/*
 * Builds a one-line summary from the crash flag, the sender's class and the message, then sends it
 * with the throwable to the Android log and, wrapped in a new Exception, to LogWriter; the shorter
 * constructors only fill in defaults.
 */
package com.fenrebex.trackkit.debug;

import android.util.Log;

/**
 * Reports a caught exception to the Android log and to the log file of LogWriter. It never throws.
 */
public class Debugger {

    private static final String TAG = "TrackKit";

    public Debugger(Throwable throwable) {
        this(throwable, false, null, null);
    }

    public Debugger(Throwable throwable, Object sender) {
        this(throwable, false, sender, null);
    }

    public Debugger(Throwable throwable, boolean crash, Object sender) {
        this(throwable, crash, sender, null);
    }

    public Debugger(Throwable throwable, boolean crash, Object sender, String message) {
        try {
            // For example, crash true, a sender of class a.b.C and the message "x" give "Crash in
            // a.b.C: x"; with no sender or message, only "Exception" is left.
            String text = (crash ? "Crash" : "Exception")
                    + (sender != null ? " in " + sender.getClass().getName() : "")
                    + (message != null ? ": " + message : "");
            Log.e(TAG, text, throwable);
            LogWriter.writeText(new Exception(text, throwable));
        } catch (Throwable ignore) {
        }
    }
}
