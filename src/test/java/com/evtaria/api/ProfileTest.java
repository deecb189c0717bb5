package com.evtaria.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evtaria.stubs.StubServer;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Turns the asynchronous callback into {profile, code, message}, waiting until it has been
     * called.
     */
    private static Object[] userProfile(Activity activity) throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<Object[]>();
        PGAgent.getUserProfile(activity, (profile, code, message) -> answer.set(new Object[] {profile, code, message}));
        TestHost.await(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void theAppGetsTheProfileTheServerComputed() throws Exception {
        TestHost host = new TestHost();
        StubServer.User user = host.register(PGAgent.NONE);
        PGAgent.logEvent("click");
        PGAgent.logEvent("click");
        host.cachedEvents();
        host.uploadRun();
        // Two one-shot sessions of three rows each, hence two sessions in the profile.
        TestHost.await(() -> user.loggedEvents().size() == 6);
        // Cleared so the wait below sees only a broadcast from the next run.
        shadowOf(host.app).clearBroadcastIntents();

        host.uploadRun();
        TestHost.await(() -> shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(i -> PGAgent.ACTION_USER_PROFILE_AVAILABLE.equals(i.getAction())));

        Object[] answer = userProfile(Robolectric.buildActivity(Activity.class).setup().get());
        JSONObject profile = (JSONObject) answer[0];
        assertEquals(user.username, profile.getString("user"));
        assertEquals(2, profile.getJSONObject("events").getInt("click"));
        assertEquals(2, profile.getInt("sessions"));
        // A successful answer has code -1 and a null message.
        assertEquals(-1, answer[1]);
        assertNull(answer[2]);
    }

    @Test
    public void aRefusalReachesTheAppAsErrorCodeAndMessage() throws Exception {
        TestHost host = new TestHost();
        host.register(PGAgent.NONE);
        // 1234 is the client ID part of the test API key, as the client IDs in the registration
        // test show.
        host.server.disableClient("1234");

        host.uploadRun();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Asks again until code 1407 comes back, since an earlier answer may arrive before the
        // refusal is known.
        TestHost.await(() -> userProfile(activity)[1].equals(1407));

        assertEquals("Client Disabled", userProfile(activity)[2]);
    }
}
