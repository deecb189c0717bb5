package com.evtaria.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evtaria.api.TestHost;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    /**
     * The password must be 12 long, with 3 capitals, 4 digits and 2 characters that are neither
     * letters nor digits. That leaves 12 - 3 - 4 - 2 = 3 characters, which can only be lower case.
     */
    @Test
    public void aPasswordHasTheAskedLengthAndCharacters() {
        String password = DeviceUtils.generatePassword(3, 4, 2, 12, 12);

        assertEquals(12, password.length());
        assertEquals(3, password.replaceAll("[^A-Z]", "").length());
        assertEquals(4, password.replaceAll("[^0-9]", "").length());
        assertEquals(2, password.replaceAll("[a-zA-Z0-9]", "").length());
    }

    /**
     * Records the thread that ran the callback, then requires that thread to have ended.
     */
    @Test
    public void theAdvertisingIdLookupThreadEnds() throws Exception {
        AtomicReference<Thread> lookup = new AtomicReference<Thread>();
        DeviceUtils.fetchAdvertisingId(RuntimeEnvironment.getApplication(),
                (errorCode, id, isLimited) -> lookup.set(Thread.currentThread()));
        TestHost.await(() -> lookup.get() != null);

        // Waits at most 5 seconds, so a thread that never ends fails the test instead of hanging
        // it.
        lookup.get().join(5000);
        assertFalse(lookup.get().isAlive());
    }
}
