package com.evtaria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.evtaria.cache.DatabaseManager;
import com.evtaria.sensor.service.EventLogManager;
import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.stubs.StubServer;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void aSessionsEventsReachTheServerAndLeaveTheCache() throws Exception {
        TestHost host = new TestHost();
        StubServer.User user = host.register(PGAgent.NONE);

        PGAgent.startSession(host.app);
        PGAgent.logEvent("click", Collections.singletonMap("k", "v"));
        PGAgent.logEvent("read", true);
        PGAgent.endTimedEvent("read");
        PGAgent.endSession(host.app);
        // Moves the main looper's clock on 11 seconds, so work it has delayed within that span
        // runs before the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(4, host.cachedEvents());
        host.uploadRun();
        TestHost.await(() -> user.loggedEvents().size() == 4);

        List<JSONObject> events = user.loggedEvents();
        String session = events.get(0).getString("session");
        // Expected order and sub_type: session start 1, click 3, timed read 4 with its duration,
        // session end 2.
        int[] subTypes = {1, 3, 4, 2};
        for (int i = 0; i < 4; i++) {
            assertEquals(subTypes[i], events.get(i).getInt("sub_type"));
            assertEquals(session, events.get(i).getString("session"));
        }
        assertEquals("click", events.get(1).getString("tag"));
        assertEquals("v", events.get(1).getJSONObject("properties").getString("k"));
        assertEquals("read", events.get(2).getString("tag"));
        assertTrue(events.get(2).has("duration"));
        // After a successful upload the cache is empty.
        assertEquals(0, host.cachedEvents());

        // An upload setting saved on the server is in force after the service's next start
        user.settings.put("upload_frequency", "600");
        host.uploadRun();
        AlarmManager alarmManager = host.app.getSystemService(AlarmManager.class);
        // The alarm interval is in milliseconds, so 600 seconds gives 600000.
        TestHost.await(() -> shadowOf(alarmManager).peekNextScheduledAlarm().interval == 600 * 1000);

        // A shutdown closes the open timed events and the session
        PGAgent.startSession(host.app);
        PGAgent.logEvent("watch", true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // Session start, the closed watch event and the session end.
        assertEquals(3, host.cachedEvents());
        host.uploadRun();
        TestHost.await(() -> user.loggedEvents().size() == 7);
        assertEquals("watch", user.loggedEvents().get(5).getString("tag"));
        assertEquals(4, user.loggedEvents().get(5).getInt("sub_type"));
        assertEquals(2, user.loggedEvents().get(6).getInt("sub_type"));
    }

    @Test
    public void eventsOutsideASessionPriorityEventsAndAnUnreachableServer() throws Exception {
        TestHost host = new TestHost();
        StubServer.User user = host.register(PGAgent.NONE);

        // No session open: start, event and end go in one shot; more than 10 properties are dropped
        Map<String, String> properties = new HashMap<String, String>();
        for (int i = 0; i < 11; i++) {
            properties.put("p" + i, "v");
        }
        PGAgent.logEvent("solo", properties);
        // An empty tag adds no row, as the count of three shows.
        PGAgent.logEvent("");
        // One-shot session: start, solo and end rows.
        assertEquals(3, host.cachedEvents());

        // A priority event is sent at once, without an upload run
        EventLogManager.INSTANCE.sendEvents(new JSONObject().put("appType", 1));
        // Reaches the server as a type 201 event carrying the appType data.
        TestHost.await(() -> user.dataOf(201).size() == 1);

        // While the server is unreachable the events stay in the cache, and go with a later run
        int port = host.server.port();
        host.server.stop();
        host.uploadRun();
        // A failed run leaves all three rows cached.
        assertEquals(3, host.cachedEvents());
        host.server.restart(port);
        host.uploadRun();
        TestHost.await(() -> user.loggedEvents().size() == 3);

        List<JSONObject> events = user.loggedEvents();
        assertEquals("solo", events.get(1).getString("tag"));
        // With eleven properties the whole object is dropped, not cut down to ten.
        assertFalse(events.get(1).has("properties"));
        assertEquals(events.get(0).getString("session"), events.get(2).getString("session"));
        assertEquals(2, events.get(2).getInt("sub_type"));
        assertEquals(0, host.cachedEvents());
    }

    @Test
    public void anEventTheCacheCannotStoreGoesStraightToTheServer() throws Exception {
        TestHost host = new TestHost();
        StubServer.User user = host.register(PGAgent.NONE);
        // With the cache closed, storing fails and the event is sent directly.
        DatabaseManager.INSTANCE.close();

        PGAgent.logEvent("uncached");
        TestHost.await(() -> user.loggedEvents().stream().anyMatch(e -> "uncached".equals(e.optString("tag"))));
    }

    @Test
    public void afterTheCoolingOffAnOptedOutUserKeepsItsEvents() throws Exception {
        TestHost host = new TestHost();
        StubServer.User user = host.register(PGAgent.NONE);
        user.settings.put("cooloff_period", "0");
        // This run fetches the zero cool-off setting.
        host.uploadRun();
        TestHost.await(() -> EventLogManager.INSTANCE.hasCoolOffPassed());

        PGAgent.logEvent("kept");
        assertEquals(3, host.cachedEvents());
        SensorPrefs.setString(host.app, "OPT_OUT", "yes");
        host.uploadRun();
        PGAgent.logEvent("later");
        // Two one-shot sessions of three rows each. The run after opting out sent none of them.
        assertEquals(6, host.cachedEvents());
        assertTrue(user.loggedEvents().isEmpty());
    }
}
