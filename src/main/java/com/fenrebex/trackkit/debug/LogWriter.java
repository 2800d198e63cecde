/*
 * Adds a timestamp line and the exception's stack trace to log.txt in the log directory, and drops
 * any failure.
 */
package com.fenrebex.trackkit.debug;

import com.fenrebex.trackkit.AdditionalFunctions;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends exceptions to the log file in the TrackKit logs directory.
 */
public class LogWriter {

    private static final String LOG_FILE_NAME = "log.txt";

    /**
     * Synchronized so that two threads writing at once do not mix their entries in the file.
     */
    public static synchronized void writeText(Exception exception) {
        try {
            File logDir = AdditionalFunctions.trackKitLogDirectory();
            // Returns without writing when there is no directory and none can be made.
            if (logDir == null || !(logDir.isDirectory() || logDir.mkdirs()))
                return;
            // The true flag opens the file for appending, so entries pile up across calls.
            PrintWriter writer = new PrintWriter(new FileWriter(new File(logDir, LOG_FILE_NAME), true));
            try {
                writer.println(new Date().toString());
                exception.printStackTrace(writer);
            } finally {
                writer.close();
            }
        } catch (Exception ignore) {
        }
    }
}
