/*
 * Each test gets a fresh MyService built through Robolectric, and every bindService to MyService
 * connects to that same instance's binder. A receiver collects the driver's broadcasts on the main
 * looper. The helpers idle that looper and poll a condition for up to 15 s. Teardown stops a
 * running driver and waits for its stopped reply before destroying the service, so no run carries
 * into the next test.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.pribetec.rtl_sdr_ais_driver.core.RtlAisJava;
import eu.pribetec.rtl_sdr_ais_driver.tools.MyGlobal;

/**
 * Plays the system's part for the driver jobs: builds MyService and hands out its binder to
 * bindService, attaches dongles, launches DeviceOpenActivity with a client's VIEW intent and
 * collects the driver's broadcasts.
 */
public abstract class DriverTestBase {
    protected Application app;
    protected ServiceController<MyService> serviceController;
    protected MyService service;
    /**
     * Filled on the main looper as broadcasts arrive; tests clear it to ignore earlier replies.
     */
    protected final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver collector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Listens for the same action that MainActivity listens for.
        app.registerReceiver(collector, new IntentFilter(MyGlobal.BROADCAST), Context.RECEIVER_NOT_EXPORTED);
        serviceController = Robolectric.buildService(MyService.class).create();
        service = serviceController.get();
        // Makes every bindService to MyService connect to this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
    }

    @After
    public void tearDownHost() {
        // Stops a driver the test left running and waits for its stopped reply before the service
        // is destroyed.
        if (RtlAisJava.native_isRunning()) {
            RtlAisJava.stop_fast();
            waitForStartStop(false);
        }
        serviceController.destroy();
        app.unregisterReceiver(collector);
    }

    protected UsbDevice attachDongle(String name, int productId, boolean permission) {
        // Builds the device through UsbDevice.Builder with an empty configuration list and a
        // serial reader that returns a fixed serial.
        UsbDevice device = new UsbDevice.Builder(name, 0x0bda, productId, 0, 0, 0, "Realtek", "RTL2838", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "00000001";
            }
        });
        // permission decides whether UsbManager reports access to this device as already granted.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** the system's answer to a permission request, naming the dongle (or none) the user was asked for */
    protected void sendPermissionAnswer(UsbDevice device, boolean granted) {
        // setPackage makes the intent explicit to this app.
        Intent answer = new Intent(MyGlobal.ACTION_USB_PERMISSION).setPackage(app.getPackageName());
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        if (device != null) {
            // The manager's permission state is set to match the answer before the broadcast goes
            // out, so any check made after it agrees.
            shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, granted);
            answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        }
        app.sendBroadcast(answer);
        // Delivers the broadcast and anything it posts to the main looper.
        idle();
    }

    protected ActivityController<DeviceOpenActivity> launch(String args, int startAction) {
        // The URI is the app's scheme from resources, then '://', then the raw argument string.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.intent_filter_schema) + "://" + args));
        intent.putExtra(MyGlobal.EXTRA_START_ACTION, startAction);
        // setup() takes the activity through create, start and resume before the looper is idled.
        ActivityController<DeviceOpenActivity> controller = Robolectric.buildActivity(DeviceOpenActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** attaches a dongle with permission and starts the driver through DeviceOpenActivity */
    protected ActivityController<DeviceOpenActivity> startDriver(String args) {
        attachDongle("/dev/bus/usb/001/002", 0x2838, true);
        ActivityController<DeviceOpenActivity> controller = launch(args, MyGlobal.START_ACTION_START);
        // Returns only after the running reply has arrived.
        waitForStartStop(true);
        return controller;
    }

    protected Intent waitForStartStop(boolean driverRuns) {
        return waitForBroadcast(MyGlobal.BROADCAST_MESSAGE_STARTSTOP, driverRuns);
    }

    /** the first broadcast of this type (with that driver state, where it has one) */
    protected Intent waitForBroadcast(int type, boolean driverRuns) {
        // A one-element array lets the lambda hand the match back.
        Intent[] found = new Intent[1];
        waitUntil("broadcast " + type + "/" + driverRuns, () -> {
            for (Intent i : broadcasts)
                if (i.getIntExtra(MyGlobal.BROADCAST_EXTRA_MESSAGE_TYP, 0) == type
                        && i.getBooleanExtra(MyGlobal.BROADCAST_EXTRA_DRIVER_RUNS, driverRuns) == driverRuns) {
                    found[0] = i;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    protected static void idle() {
        // Runs the queued main-looper tasks, which is where broadcasts reach the collector.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 15 s, idling the main looper before each check. fail throws,
        // which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }
}
