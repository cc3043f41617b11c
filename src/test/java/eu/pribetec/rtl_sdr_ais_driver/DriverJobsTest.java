/*
 * Robolectric tests of the driver jobs, run end to end. Each test launches DeviceOpenActivity with
 * a start, stop, status or PPM-search action through the base class, waits for the service's
 * broadcasts, and checks the service, wake lock, log and notification. Several tests clear the
 * collected broadcasts before a second request, so that only the replies to that request count.
 * The base class's teardown stops any driver a test leaves running.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import eu.pribetec.rtl_sdr_ais_driver.core.ConfigDriver;
import eu.pribetec.rtl_sdr_ais_driver.core.RtlAisJava;
import eu.pribetec.rtl_sdr_ais_driver.tools.LogRtlAis;
import eu.pribetec.rtl_sdr_ais_driver.tools.MyGlobal;

@RunWith(RobolectricTestRunner.class)
public class DriverJobsTest extends DriverTestBase {
    /**
     * The client argument string; some tests append further options such as '#W 1' or '#L 1#S 1'.
     */
    private static final String ARGS = "#P 10110#h 127.0.0.1#p 0";

    @Test
    public void startOpensDongleAndRunsDriverInForeground() throws Exception {
        ActivityController<DeviceOpenActivity> controller = startDriver(ARGS + "#W 1");

        // A successful start reply carries no exception id at all.
        assertFalse(waitForStartStop(true).hasExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID));
        // DeviceOpenActivity answers its caller with RESULT_OK and finishes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
        assertTrue(RtlAisJava.native_isRunning());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The driver's own log must confirm the tuning.
        assertTrue(String.join("\n", LogRtlAis.getFullLog()).contains("tuned to 162000000 Hz"));

        // The running driver must serve data on this local port: read must return more than 0
        // bytes, or the 5 s timeout throws and fails the test.
        try (Socket socket = new Socket("127.0.0.1", 10150)) {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            assertTrue(in.read(new byte[4096]) > 0);
        }
    }

    @Test
    public void stopClosesRunningDriverAndStopsService() {
        startDriver(ARGS);
        // Dropping the start replies means waitForStartStop(false) can only match the reply to the
        // stop.
        broadcasts.clear();

        launch(ARGS, MyGlobal.START_ACTION_STOP);

        waitForStartStop(false);
        assertFalse(RtlAisJava.native_isRunning());
        // After the stop, the service stops itself, leaves the foreground and releases its wake
        // lock.
        waitUntil("service stopped", () -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stopWithoutRunningDriverAnswersAtOnce() {
        // With no dongle and no driver, the stop is answered by a stopped reply without an error.
        launch("", MyGlobal.START_ACTION_STOP);

        assertFalse(waitForStartStop(false).hasExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID));
        // Checked immediately, since that reply did not wait on any driver.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void statusReportsRunningStateAndStopsIdleService() {
        startDriver(ARGS);
        broadcasts.clear();
        // While the driver runs, a status request yields a life broadcast marked running, and the
        // service stays up.
        launch(ARGS, MyGlobal.START_ACTION_STATUS);
        waitForBroadcast(MyGlobal.BROADCAST_MESSAGE_LIFE, true);
        assertTrue(String.join("\n", LogRtlAis.getFullLog()).contains("driver is running"));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Once the driver has stopped, the same request reports stopped, and the now idle service
        // stops itself.
        RtlAisJava.stop_fast();
        waitForStartStop(false);
        broadcasts.clear();
        launch(ARGS, MyGlobal.START_ACTION_STATUS);
        waitForBroadcast(MyGlobal.BROADCAST_MESSAGE_LIFE, false);
        assertTrue(String.join("\n", LogRtlAis.getFullLog()).contains("driver is stopped"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** the second start stops the first run or, if that has not yet opened, is refused */
    @Test
    public void startRightAfterStartRunsOneDriver() {
        ConfigDriver config = new ConfigDriver();
        config.fromArgsString(ARGS);
        config.validate();
        config.fd = 5;
        // Registered by hand because this test calls RtlAisJava.start directly, without the
        // activity.
        RtlAisJava.registerTalkCallback(service);
        try {
            RtlAisJava.start(config);
            // The second start may succeed by replacing the first run, or it may throw;
            // JAVA_NATIVE_CANT_RESTART is the only accepted exception.
            RtlAisJava.start(config);
        } catch (RTLSDRAIS_Exception e) {
            assertEquals(RTLSDRAIS_Exception.JAVA_NATIVE_CANT_RESTART, e.id);
        }
        waitUntil("driver runs", RtlAisJava::native_isRunning);

        RtlAisJava.stop_fast();
        waitUntil("driver stopped", () -> !RtlAisJava.native_isRunning());
        waitForStartStop(false);
        // Whichever path was taken, no reply may report EXIT_ALREADY_OPEN.
        for (Intent i : broadcasts)
            assertFalse(i.getIntExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID, 0) == RTLSDRAIS_Exception.EXIT_ALREADY_OPEN);
    }

    /** the search starts through the same permission round trip as a plain start */
    @Test
    public void ppmSearchLogsResults() {
        // Cleared so that a done line left by an earlier test cannot end the wait.
        LogRtlAis.clear();
        // Attached without permission, so the launch has to ask for it, and the granted answer
        // lets the search start.
        UsbDevice dongle = attachDongle("/dev/bus/usb/001/002", 0x2838, false);
        launch(ARGS, MyGlobal.START_ACTION_SEARCHPPM);
        sendPermissionAnswer(dongle, true);
        waitForStartStop(true);

        waitUntil("PPM search done", () -> String.join("\n", LogRtlAis.getFullLog()).contains("PPM search done"));
        int results = 0;
        // Counts result lines shaped like '12:34 PPM:-5|3/7'; at least one must be logged.
        for (String line : LogRtlAis.getFullLog())
            if (line.matches("\\d\\d:\\d\\d PPM:-?\\d+\\|-?\\d+/\\d+"))
                results++;
        assertTrue(results > 0);
    }

    @Test
    public void runningDriverReportsLevelsStatisticsAndCountsDemoMessages() {
        startDriver(ARGS + "#L 1#S 1");
        // The wake lock is held from the start reply onward.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitForBroadcast(MyGlobal.BROADCAST_MESSAGE_LIFE, true);
        // A single sound broadcast must show a level above 0 on both channels.
        waitUntil("levels on both channels", () -> {
            for (Intent i : broadcasts)
                if (i.getIntExtra(MyGlobal.BROADCAST_EXTRA_MESSAGE_TYP, 0) == MyGlobal.BROADCAST_MESSAGE_SOUND
                        && i.getIntExtra(MyGlobal.BROADCAST_EXTRA_CHAN_A_LEVEL, 0) > 0 && i.getIntExtra(MyGlobal.BROADCAST_EXTRA_CHAN_B_LEVEL, 0) > 0)
                    return true;
            return false;
        });
        waitUntil("messages on both channels", () -> count(MyGlobal.BROADCAST_EXTRA_CHAN_A_MSG) > 0 && count(MyGlobal.BROADCAST_EXTRA_CHAN_B_MSG) > 0);

        RtlAisJava.stop_fast();
        waitForStartStop(false);
        SharedPreferences demo = app.getSharedPreferences(MyGlobal.PREFS_DEMO, Context.MODE_PRIVATE);
        // After the stop, the demo preferences must hold the same per-channel totals that count()
        // summed from the quality broadcasts.
        assertEquals(count(MyGlobal.BROADCAST_EXTRA_CHAN_A_MSG), demo.getInt(MyGlobal.PREFS_CHANA_MSG, 0));
        assertEquals(count(MyGlobal.BROADCAST_EXTRA_CHAN_B_MSG), demo.getInt(MyGlobal.PREFS_CHANB_MSG, 0));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void destroyingServiceOfRunningDriverReleasesWakeLock() {
        startDriver(ARGS);
        waitUntil("wake lock", () -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());

        // Destroying the service releases the wake lock at once, but the driver may take longer to
        // stop, so that is polled.
        serviceController.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitUntil("driver stopped", () -> !RtlAisJava.native_isRunning());
    }

    /**
     * Sums one channel's message counts over every quality broadcast collected so far, iterating
     * over a copy of the list. Three broadcasts carrying 2, 0 and 5 give 7.
     */
    private int count(String channelExtra) {
        int sum = 0;
        for (Intent i : new ArrayList<>(broadcasts))
            if (i.getIntExtra(MyGlobal.BROADCAST_EXTRA_MESSAGE_TYP, 0) == MyGlobal.BROADCAST_MESSAGE_QUALITY)
                sum += i.getIntExtra(channelExtra, 0);
        return sum;
    }

    @Test
    public void notificationIsOngoingAndOpensAppSettings() {
        startDriver(ARGS);

        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification must be ongoing and sit on a channel whose description comes from
        // resources. Tapping it must open this app's system details page.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(app.getString(R.string.notifications_channel_description), nm.getNotificationChannel(n.getChannelId()).getDescription());
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, click.getAction());
        assertEquals("package:" + app.getPackageName(), click.getDataString());
    }
}
