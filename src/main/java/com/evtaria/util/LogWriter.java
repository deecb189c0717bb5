package com.evtaria.util;

import android.content.ContentValues;
import android.util.Log;

/**
 * Inserts one prepared row into the logs table off the calling thread.
 */
final class LogWriter extends Thread {
    private Logger logger;
    private ContentValues values;

    LogWriter(Logger logger, ContentValues values) {
        this.logger = logger;
        this.values = values;
    }

    public final void run() {
        // Holds the logger's lock that open and close take, so the database stays open for the
        // insert
        synchronized (this.logger) {
            if ((this.logger.database == null) || !this.logger.database.isOpen()) {
                Log.i("Logger", "B not inserting logs");
                return;
            }

            try {
                // Exceptions are printed and swallowed, so a failed insert loses that one row
                // silently.
                this.logger.database.insert("logs", null, this.values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
