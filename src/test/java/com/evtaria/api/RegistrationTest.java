package com.evtaria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void initRegistersTheDeviceOnce() throws Exception {
        TestHost host = new TestHost();
        StubServer.User user = host.register(PGAgent.APP | PGAgent.FACEBOOK);

        assertEquals(1, user.tokens.size());
        assertTrue(host.server.isValidToken(SensorPrefs.getAccessToken(host.app)));
        assertEquals(SensorPrefs.getDeviceId(host.app), user.device.getString("device_id"));
        assertEquals(TestHost.API_KEY, PGAgent.getAPIKey(host.app));
    }
}
