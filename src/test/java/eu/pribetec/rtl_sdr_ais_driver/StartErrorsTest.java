/*
 * Launches DeviceOpenActivity through the DriverTestBase helpers, with dongles of chosen product
 * ids and permission states, and checks each way a start can fail. Most cases go through
 * assertFailedWith, which compares the broadcast with a fresh exception of the expected id, then
 * checks the cancelled result, the finishing activity and the stopped native loop. The last case
 * takes its message from the native side instead.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import eu.pribetec.rtl_sdr_ais_driver.core.RtlAisJava;
import eu.pribetec.rtl_sdr_ais_driver.tools.MyGlobal;

/**
 * Job 5: each failed start ends DeviceOpenActivity with RESULT_CANCELED and a StartStop(false)
 * broadcast that carries the exception id, its message and its solution.
 */
@RunWith(RobolectricTestRunner.class)
public class StartErrorsTest extends DriverTestBase {
    /**
     * These arguments pass on their own; the cases append keys to them to make a start fail.
     */
    private static final String ARGS = "#P 10110#h 127.0.0.1";

    private void assertFailedWith(ActivityController<DeviceOpenActivity> controller, int id) {
        Intent failure = waitForStartStop(false);
        RTLSDRAIS_Exception expected = new RTLSDRAIS_Exception(id);
        assertEquals(id, failure.getIntExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID, 0));
        assertEquals(expected.getMessage(), failure.getStringExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID_MSG));
        assertEquals(expected.solution, failure.getStringExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID_SOL));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
        assertFalse(RtlAisJava.native_isRunning());
        // Cleared so that a later wait in the same test does not find this broadcast again.
        broadcasts.clear();
    }

    @Test
    public void emptyKeylessOrInvalidArgumentsGive206() {
        attachDongle("/dev/bus/usb/001/002", 0x2838, true);
        // Three inputs must all end with the same id: an empty string, only keys the parser does
        // not know, and a valid set plus a ppm of 8001, one past the 8000 limit that validate
        // accepts.
        for (String args : new String[]{"", "#z 1#q 2", ARGS + "#p 8001"})
            assertFailedWith(launch(args, MyGlobal.START_ACTION_START), RTLSDRAIS_Exception.JAVA_DO_ARGS_EMPTYWRONG);
    }

    @Test
    public void noSupportedDongleGives202() {
        // With this product id no dongle counts as supported, so the start fails as no device
        // found.
        attachDongle("/dev/bus/usb/001/003", 0x1234, true);
        assertFailedWith(launch(ARGS, MyGlobal.START_ACTION_START), RTLSDRAIS_Exception.JAVA_DO_ERROR_NO_DEVICE_FOUND);
    }

    @Test
    public void cancelledDongleSelectionGives202() {
        attachDongle("/dev/bus/usb/001/002", 0x2838, true);
        // Two supported dongles make the activity ask which one to open, and cancelling that
        // choice counts as no device.
        attachDongle("/dev/bus/usb/001/004", 0x2832, true);
        ActivityController<DeviceOpenActivity> controller = launch(ARGS, MyGlobal.START_ACTION_START);

        Dialog selection = ShadowDialog.getLatestDialog();
        assertTrue(selection.isShowing());
        selection.cancel();
        idle();
        assertFailedWith(controller, RTLSDRAIS_Exception.JAVA_DO_ERROR_NO_DEVICE_FOUND);
    }

    @Test
    public void permissionAnswerWithoutGrantOrDeviceGives200Or201() {
        attachDongle("/dev/bus/usb/001/002", 0x2838, false);
        ActivityController<DeviceOpenActivity> refused = launch(ARGS, MyGlobal.START_ACTION_START);
        // The dongle lacks permission. An answer that refuses gives 200, and one that grants but
        // carries no device gives 201.
        sendPermissionAnswer(null, false);
        assertFailedWith(refused, RTLSDRAIS_Exception.JAVA_DO_ERROR_PERMISSION_DENIED);

        ActivityController<DeviceOpenActivity> lost = launch(ARGS, MyGlobal.START_ACTION_START);
        sendPermissionAnswer(null, true);
        assertFailedWith(lost, RTLSDRAIS_Exception.JAVA_DO_ERROR_PERMISSION_DENIED_LOST);
    }

    @Test
    public void nativeRefusalReachesClientWithItsExitCode() {
        attachDongle("/dev/bus/usb/001/002", 0x2838, true);
        // The left edge is set above the right one, the reverse of the defaults. The native exit
        // code and its message must reach the broadcast unchanged.
        launch(ARGS + "#l 162025000#r 161975000", MyGlobal.START_ACTION_START);

        Intent failure = waitForStartStop(false);
        assertEquals(RTLSDRAIS_Exception.EXIT_ARGS_LFREQ_RFREQ, failure.getIntExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID, 0));
        assertEquals("left frequency must be below right frequency", failure.getStringExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID_MSG));
        assertFalse(RtlAisJava.native_isRunning());
    }
}
