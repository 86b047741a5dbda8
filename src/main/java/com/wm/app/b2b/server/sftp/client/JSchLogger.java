package com.wm.app.b2b.server.sftp.client;

import com.jcraft.jsch.Logger;
import com.wm.util.JournalLogger;

/**
 * Writes the log of the SSH library to the server log (when watt.ssh.jsch.logging is true).
 */
public class JSchLogger implements Logger {

    public boolean isEnabled(int level) {
        // Every level is passed on; log below maps it to an error, warning or debug entry.
        return true;
    }

    public void log(int level, String message) {
        String text = "[JSch] " + message;
        switch (level) {
            case ERROR:
            case FATAL:
                JournalLogger.logError(998, 4, text);
                break;
            case WARN:
                JournalLogger.logWarning(998, 4, text);
                break;
            // INFO, DEBUG and any other level are written as debug entries.
            default:
                JournalLogger.logDebug(998, 4, text);
                break;
        }
    }
}
