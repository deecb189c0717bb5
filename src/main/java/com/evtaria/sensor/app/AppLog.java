package com.evtaria.sensor.app;

import com.evtaria.util.Logger;

/**
 * Debug log line for the app sensor's parts.
 */
public final class AppLog {

    private AppLog() {
    }

    public static void log(String message) {
        Logger.INSTANCE.debug("AppLog", message);
    }
}
