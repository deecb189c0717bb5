package com.evtaria.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;

import com.evtaria.api.PGAgent;
import com.evtaria.api.TestHost;
import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.stubs.StubServer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app under Robolectric, Android's host here, against the server stand-in
 * (stubs/), then prints what the stand-in holds for the user. TestHost plays the device: the
 * manifest's permissions and meta-data, and the services Android would run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    @Test
    public void run() throws Exception {
        TestHost host = new TestHost();
        ExampleApp app = (ExampleApp) Instrumentation.newApplication(ExampleApp.class, host.app.getBaseContext());
        app.onCreate();
        TestHost.await(() -> SensorPrefs.isRegistered(app) && shadowOf(host.app).peekNextStartedService() != null);
        host.startService();
        TestHost.await(() -> SensorPrefs.isDeviceInfoSent(app));

        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        screen.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        host.cachedEvents();
        host.uploadRun();
        StubServer.User user = host.server.users().get(0);
        TestHost.await(() -> user.loggedEvents().size() == 3);

        host.uploadRun();
        AtomicReference<JSONObject> profile = new AtomicReference<JSONObject>();
        TestHost.await(() -> {
            PGAgent.getUserProfile(screen.get(), (answer, code, message) -> profile.set(answer));
            shadowOf(Looper.getMainLooper()).idle();
            return profile.get() != null && profile.get().getJSONObject("events").has("example_open");
        });

        System.out.println("\n=== What the server stand-in holds ===");
        System.out.println("registered user: " + user.username + " (client " + user.clientId + ", device "
                + user.paId + ", " + user.tokens.size() + " token)");
        System.out.println("device info:     " + user.device);
        System.out.println("events logged by the example's activity:");
        for (JSONObject event : user.loggedEvents()) {
            System.out.println("  sub_type " + event.getInt("sub_type") + "  " + event.getString("tag")
                    + (event.has("properties") ? "  " + event.get("properties") : "")
                    + "  duration " + event.getInt("duration"));
        }
        System.out.println("app lists (201): " + user.dataOf(201).size());
        System.out.println("settings:        " + user.settings);
        System.out.println("profile:         " + profile.get());
        System.out.println("SDK " + PGAgent.getSDKVersion(app) + ", API key " + PGAgent.getAPIKey(app));
        host.server.stop();
    }
}
