package com.evtaria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.evtaria.plugin.Sensor;
import com.evtaria.sensor.service.SensorRegistry;
import com.evtaria.stubs.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    /**
     * The package manager reports only these two launcher activities, so the scan sent by the
     * upload run must list exactly two apps. Switching the sensor off must reach the server as the
     * "off" setting. LOCATION was not passed to register, so it reads as not available.
     */
    @Test
    public void installedAppsAndTheAppSwitchReachTheServer() throws Exception {
        TestHost host = new TestHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String app : new String[] {"com.example.mail", "com.example.maps"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Main";
            shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        StubServer.User user = host.register(PGAgent.APP | PGAgent.FACEBOOK);
        // Fires the upload alarm so that the app scan is sent. The upload runs in the background,
        // hence the polling wait.
        host.uploadRun();
        TestHost.await(() -> scanned(user) != null);

        JSONArray apps = scanned(user).getJSONArray("apps");
        assertEquals(2, apps.length());
        assertTrue(apps.toString().contains("com.example.mail") && apps.toString().contains("com.example.maps"));
        assertEquals(PGSensorState.SENSOR_STATE_ENABLED, PGAgent.sensorState(host.app, PGAgent.APP));

        PGAgent.sensor(PGAgent.APP, false);
        TestHost.await(() -> "off".equals(user.settings.get("application_sensor")));
        assertEquals(PGSensorState.SENSOR_STATE_DISABLED, PGAgent.sensorState(host.app, PGAgent.APP));
        assertEquals(PGSensorState.SENSOR_STATE_NOT_AVAILABLE, PGAgent.sensorState(host.app, PGAgent.LOCATION));
    }

    /**
     * Returns the first type 201 list whose appType is 1. It returns null until one arrives, and
     * the wait above relies on that null.
     */
    private static JSONObject scanned(StubServer.User user) throws Exception {
        for (JSONObject list : user.dataOf(201)) {
            if (list.getInt("appType") == 1) {
                return list;
            }
        }
        return null;
    }

    /**
     * FACEBOOK starts disabled even though it was passed to register; only the shared token turns
     * it on. The server must then hold the token, its permissions and the "on" setting, and follow
     * the switch off and back on.
     */
    @Test
    public void facebookTokenAndSwitchReachTheServer() throws Exception {
        TestHost host = new TestHost();
        StubServer.User user = host.register(PGAgent.APP | PGAgent.FACEBOOK);
        assertEquals(PGSensorState.SENSOR_STATE_DISABLED, PGAgent.sensorState(host.app, PGAgent.FACEBOOK));

        PGAgent.shareFBToken("tok", new ArrayList<String>(Arrays.asList("email")));
        TestHost.await(() -> user.dataOf(401).size() == 1
                && PGAgent.sensorState(host.app, PGAgent.FACEBOOK) == PGSensorState.SENSOR_STATE_ENABLED);
        JSONObject shared = user.dataOf(401).get(0);
        assertEquals("tok", shared.getString("auth_token"));
        assertEquals("email", shared.getJSONArray("permissions").getString(0));
        assertEquals("on", user.settings.get("facebook_sensor"));

        PGAgent.sensor(PGAgent.FACEBOOK, false);
        TestHost.await(() -> "off".equals(user.settings.get("facebook_sensor")));
        assertEquals(PGSensorState.SENSOR_STATE_DISABLED, PGAgent.sensorState(host.app, PGAgent.FACEBOOK));

        PGAgent.sensor(PGAgent.FACEBOOK, true);
        TestHost.await(() -> PGAgent.sensorState(host.app, PGAgent.FACEBOOK) == PGSensorState.SENSOR_STATE_ENABLED);
        assertEquals("on", user.settings.get("facebook_sensor"));

        // A listener hears the sign-out, and a sign-in the server refuses
        AtomicReference<String> heard = new AtomicReference<String>();
        PGEventListener listener = new PGEventListener() {
            public void onFacebookAuthenticationSuccess() { heard.set("success"); }
            public void onFacebookAuthenticationFailure(PGException e) { heard.set(e.getMessage()); }
            public void onFacebookAuthenticationCancel() { heard.set("cancel"); }
            public void onFacebookSignOut() { heard.set("signed out"); }
        };
        // The command goes straight to the registry's sensor so that the given listener hears the
        // outcome.
        Sensor facebook = SensorRegistry.INSTANCE.getSensor(PGAgent.FACEBOOK);
        facebook.processCommand("fb_logout", host.app, null, listener);
        // The sign-out is heard before processCommand returns, so there is no wait here.
        assertEquals("signed out", heard.get());
        // From here the server answers this user's calls with 1407 and "Client Disabled". That
        // text must reach the listener as the exception message and leave the sensor disabled.
        host.server.disableClient("1234");
        facebook.processCommand("fb_login", host.app, null, listener);
        TestHost.await(() -> "Client Disabled".equals(heard.get()));
        assertEquals(PGSensorState.SENSOR_STATE_DISABLED, PGAgent.sensorState(host.app, PGAgent.FACEBOOK));
    }
}
