package com.evtaria.sensor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.evtaria.api.PGAgent;
import com.evtaria.api.TestHost;
import com.evtaria.stubs.StubServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

    /**
     * "stop app" must leave the service running; only the exact command "stop" stops it. That
     * holds both for a Messenger message of what 3 and for the broadcast.
     */
    @Test
    public void aStopCommandStopsTheServiceOthersGoToTheSensors() throws Exception {
        TestHost host = new TestHost();
        host.register(PGAgent.APP);
        SensorService service = host.startService();

        host.app.sendBroadcast(new Intent("com.evtaria.SensorService").putExtra("command", "stop app"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());

        Message message = Message.obtain(null, 3);
        Bundle data = new Bundle();
        data.putString("command", "stop");
        message.setData(data);
        new Messenger(service.onBind(new Intent())).send(message);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());

        SensorService other = host.startService();
        host.app.sendBroadcast(new Intent("com.evtaria.SensorService").putExtra("command", "stop"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(other).isStoppedBySelf());
    }

    /**
     * A stored os_version one below SDK_INT makes the service send the device info again. With the
     * server down, the test waits for send_device_info to read 3. After a restart on the same
     * port, the info must arrive and the value must return to 0.
     */
    @Test
    public void anOsUpdatePushesTheDeviceInfoAgainAndAFailureIsRetried() throws Exception {
        TestHost host = new TestHost();
        StubServer.User user = host.register(PGAgent.NONE);
        // Cleared so that the final wait passes only on a new device upload.
        user.device = null;
        SensorPrefs.setInt(host.app, "os_version", Build.VERSION.SDK_INT - 1);
        // Read before stop, because restart must listen on the same port the SDK was given.
        int port = host.server.port();
        host.server.stop();

        host.app.startService(new Intent(host.app, SensorService.class));
        host.startService();
        TestHost.await(() -> SensorPrefs.getInt(host.app, "send_device_info", 0) == 3);

        host.server.restart(port);
        // Advances the main looper's clock two minutes, so tasks posted with up to that delay run
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        TestHost.await(() -> user.device != null);
        assertEquals(0, SensorPrefs.getInt(host.app, "send_device_info", -1));
    }

    @Test
    public void anExternalUserIdReachesTheServer() throws Exception {
        TestHost host = new TestHost();
        StubServer.User user = host.register(PGAgent.NONE);

        // Passes only once the server has the id and the local copy under external_user_id is
        // gone.
        PGAgent.shareExternalUserId("partner-7");
        TestHost.await(() -> user.partnerIds.contains("partner-7")
                && SensorPrefs.getString(host.app, "external_user_id") == null);
    }

    @Test
    public void saveLogsCopiesTheLogDatabaseToExternalStorage() throws Exception {
        TestHost host = new TestHost();
        host.register(PGAgent.NONE);
        // Set before the broadcast; the copy must land in PGLogs on external storage, named after
        // the package.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        host.app.sendBroadcast(new Intent("com.pg.SAVE_LOGS").putExtra("package", host.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        File[] saved = new File(Environment.getExternalStorageDirectory(), "PGLogs").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("logs_" + host.app.getPackageName()));
        assertTrue(saved[0].length() > 0);
    }

    /**
     * Before register the boot broadcast starts nothing; after it, the broadcast starts
     * SensorService.
     */
    @Test
    public void theBootBroadcastStartsTheServiceOfARegisteredDevice() throws Exception {
        TestHost host = new TestHost();
        new StartupReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(host.app).getNextStartedService());

        host.register(PGAgent.NONE);
        new StartupReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(SensorService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
    }
}
