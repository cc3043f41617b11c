/*
 * Checks how RTLSDRAIS_Exception picks its texts. A mapped id takes its message and solution from
 * string resources and drops the given text. An unmapped id keeps the given message and gets the
 * NOT_KNOWN solution. An id with no text gets a generated message.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.pribetec.rtl_sdr_ais_driver.tools.StrRes;

@RunWith(RobolectricTestRunner.class)
public class RTLSDRAIS_ExceptionTest {

    @Test
    public void mappedIdsGiveResourceTextsUnmappedIdsTheirMessage() {
        Context app = RuntimeEnvironment.getApplication();
        // Set first, so the texts the exceptions hold and the expected texts come from the same
        // Resources.
        StrRes.res = app.getResources();

        RTLSDRAIS_Exception noDevice = new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_ERROR_NO_DEVICE_FOUND, "ignored");
        assertEquals(app.getString(R.string.exception_USB_NO_DEVICE_FOUND), noDevice.getMessage());
        assertEquals(app.getString(R.string.solution_USB_NO_DEVICE_FOUND), noDevice.solution);

        RTLSDRAIS_Exception forced = new RTLSDRAIS_Exception(RTLSDRAIS_Exception.EXIT_FORCED, "forced close");
        assertEquals("forced close", forced.getMessage());
        assertEquals(app.getString(R.string.solution_NOT_KNOWN), forced.solution);

        assertEquals("Unknow Exception =" + RTLSDRAIS_Exception.UNKNOWN, new RTLSDRAIS_Exception(RTLSDRAIS_Exception.UNKNOWN).getMessage());
    }
}
