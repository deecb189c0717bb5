package com.evtaria.factory;

import com.evtaria.sensor.app.AppLog;

public final class Factory {

    /**
     * Create a token for the given module.
     *
     * @param module A module name
     * @return a new token for the module
     */
    public static Token create(String module) {
        // Each call logs the module name through AppLog, because the private constructor does so.
        return new Token(module);
    }

    public static final class Token {
        private Token(String module) {
            AppLog.log(module);
        }

        public Token() {
        }
    }
}
