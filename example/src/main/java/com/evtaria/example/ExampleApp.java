package com.evtaria.example;

import android.app.Application;

import com.evtaria.api.PGAgent;

/**
 * The example host app. Its manifest declares the permissions that PGAgent.init checks and the
 * server address as meta-data com.evtaria.SERVER_URL.
 */
public class ExampleApp extends Application {

    static final String API_KEY = "1234:example-secret";

    @Override
    public void onCreate() {
        super.onCreate();
        PGAgent.init(this, API_KEY, PGAgent.APP | PGAgent.FACEBOOK, true);
    }
}
