package com.evtaria.example;

import android.app.Activity;

import com.evtaria.api.PGAgent;

import java.util.Collections;

/**
 * The example's screen: a session while it is visible, and one event.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        PGAgent.startSession(this);
        PGAgent.logEvent("example_open", Collections.singletonMap("screen", "main"));
    }

    @Override
    protected void onStop() {
        PGAgent.endSession(this);
        super.onStop();
    }
}
