/*
 * Writes debug messages to a file only after logging is on and the file is open, so callers must
 * call enable, then openLogFile, before log has any effect. The writer is shared static state used
 * by all three log methods.
 */
package com.nokia.app.analytics;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/** Debug logging helper class. */
public final class DebugLog {

    private static boolean enabled = false;

    private static PrintWriter writer = null;
    private static FileWriter fileWriter = null;

    public static void enable(boolean toFile) {
        enabled = true;
    }

    public static void log(final String msg) {
        if (enabled && writer != null) {
            writer.println(msg);
            writer.flush();
        }
    }

    public static void logDebug(final String msg) {
        log(msg);
    }

    public static void logWarning(final String msg) {
        log(msg);
    }

    public static void openLogFile() {

        if (enabled) {
            try {
                // If opening fails, the writer stays null and every later log call is silently
                // dropped.
                fileWriter = new FileWriter("C://Analytics.log");
                writer = new PrintWriter(fileWriter, true);
            } catch (final IOException e) {
                // do nothing
            }
        }
    }
}
