package com.evtaria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.stubs.StubServer;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void initRegistersTheDeviceOnceAndAgainForAnotherKey() throws Exception {
        TestHost host = new TestHost();
        // Sensors are bit flags combined with OR. getConfiguredSensors returns the same mask.
        StubServer.User user = host.register(PGAgent.APP | PGAgent.FACEBOOK);

        assertEquals(1, user.tokens.size());
        assertTrue(host.server.isValidToken(SensorPrefs.getAccessToken(host.app)));
        // The same id is sent as pa_id and as device_id.
        assertEquals("a1b2c3d4e5f60718", user.paId);
        assertEquals("a1b2c3d4e5f60718", user.device.getString("device_id"));
        assertEquals(TestHost.API_KEY, PGAgent.getAPIKey(host.app));
        assertEquals(PGAgent.APP | PGAgent.FACEBOOK, PGAgent.getConfiguredSensors());

        // Same key again. Waiting for the service start lets this init finish, and no second user
        // is registered.
        PGAgent.init(host.app, TestHost.API_KEY, PGAgent.APP | PGAgent.FACEBOOK, true);
        TestHost.await(() -> shadowOf(host.app).peekNextStartedService() != null);
        assertEquals(1, host.server.users().size());

        // Another key wipes the preferences and the event cache, and registers anew
        File cache = host.app.getDatabasePath(user.username + ".db");
        // The event cache file is named after the registered username, and it goes away on a key
        // change.
        assertTrue(cache.exists());
        PGAgent.init(host.app, "5678:other", PGAgent.APP, true);
        TestHost.await(() -> host.server.users().size() == 2 && SensorPrefs.isRegistered(host.app));
        // The client ID is the part before the colon, so "5678:other" gives 5678.
        assertEquals("5678", host.server.users().get(1).clientId);
        assertFalse(cache.exists());
    }

    @Test
    public void initRefusesBadKeysMissingPermissionsAndSensorsNotInTheSdk() throws Exception {
        TestHost host = new TestHost();

        // Each bad input fails init with a PGException before anything reaches the server.
        assertEquals("Api Key cannot be empty", initFailure(host, "", PGAgent.APP));
        assertEquals("API key must have a colon in it", initFailure(host, "1234", PGAgent.APP));
        assertEquals("First part of API key (client ID) must be only numbers", initFailure(host, "ab:c", PGAgent.APP));
        // LOCATION is refused when its scanner is not in the SDK.
        assertEquals("Location Scanner not available", initFailure(host, TestHost.API_KEY, PGAgent.LOCATION));
        shadowOf(host.app).denyPermissions("android.permission.INTERNET");
        assertTrue(initFailure(host, TestHost.API_KEY, PGAgent.APP).contains("missing permission: android.permission.INTERNET."));
        assertTrue(host.server.users().isEmpty());
    }

    /** init fails on the thread of the advertising-ID lookup, as it does on a device. */
    private static String initFailure(TestHost host, String apiKey, int flags) throws Exception {
        AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
        // Catches the exception on whichever thread init throws. The handler stays set for the
        // rest of the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
        PGAgent.init(host.app, apiKey, flags, true);
        TestHost.await(() -> thrown.get() != null);
        assertTrue(thrown.get() instanceof PGException);
        return thrown.get().getMessage();
    }

    @Test
    public void anInvalidTokenAnswerGetsANewToken() throws Exception {
        TestHost host = new TestHost();
        host.register(PGAgent.APP);
        String oldToken = SensorPrefs.getAccessToken(host.app);
        host.server.revokeTokens();

        // Any server call with the revoked token gets a new one. The user count stays at one, so
        // there is no re-registration.
        PGAgent.sensor(PGAgent.APP, false);
        TestHost.await(() -> !oldToken.equals(SensorPrefs.getAccessToken(host.app)));

        assertTrue(host.server.isValidToken(SensorPrefs.getAccessToken(host.app)));
        assertEquals(1, host.server.users().size());
    }

    @Test
    public void aChangedDeviceIdRegistersAgainWithTheAppsKey() throws Exception {
        TestHost host = new TestHost();
        host.register(PGAgent.APP);

        // A new ANDROID_ID followed by the check broadcast makes the app register again with its
        // stored key.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "0f0e0d0c0b0a0908");
        host.app.sendBroadcast(new Intent("com.pg.VERIFY_AD_ID").putExtra("package", host.app.getPackageName()));
        TestHost.await(() -> host.server.users().size() == 2 && SensorPrefs.isRegistered(host.app));

        StubServer.User second = host.server.users().get(1);
        assertEquals("1234", second.clientId);
        assertEquals("0f0e0d0c0b0a0908", second.paId);
        assertEquals(TestHost.API_KEY, PGAgent.getAPIKey(host.app));
        // The new registration gets its own username.
        assertNotEquals(host.server.users().get(0).username, second.username);
    }
}
