/*
 * Runs MainActivity under Robolectric with the disclaimer flag preset and checks four things: the
 * intro redirect, the log page with its copy and clear buttons, the error dialog raised by a
 * failed-start broadcast, and the waterfall's response to start, stop and its buttons. The start
 * helper writes the flag and builds a fresh activity on each call. It keeps the controller so
 * tearDown can destroy the activity. The waterfall is checked through RecordingCanvas, which
 * replaces real drawing with a list of drawn texts and counts of paths and bitmaps.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import eu.pribetec.rtl_sdr_ais_driver.tools.BroadcastMessenger;
import eu.pribetec.rtl_sdr_ais_driver.tools.LogRtlAis;
import eu.pribetec.rtl_sdr_ais_driver.tools.MyGlobal;
import eu.pribetec.rtl_sdr_ais_driver.waterfall.AnalyzerSurface;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
    }

    /**
     * commit writes synchronously, so the flag is stored before onCreate reads it. The launcher
     * intent makes the start look like an app launch.
     */
    private MainActivity start(boolean disclaimerAccepted) {
        app.getSharedPreferences(MyGlobal.PREFS_FIRSTTIME, Context.MODE_PRIVATE).edit()
                .putBoolean(MyGlobal.PREF_DISCLAIMER_ACCEPTED, disclaimerAccepted).commit();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void introOpensUntilDisclaimerAccepted() {
        Intent intro = shadowOf(start(false)).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // The next start overwrites the controller field, so this first activity is destroyed here
        // rather than in tearDown.
        controller.destroy();

        assertNull(shadowOf(start(true)).getNextStartedActivity());
    }

    @Test
    public void logPageShowsCopiesAndClearsDriverLog() {
        // LogRtlAis keeps its lines at class level, so it is emptied first and no lines from
        // earlier tests show up.
        LogRtlAis.clear();
        LogRtlAis.appendLine("first line");
        MainActivity activity = start(true);
        TextView terminal = activity.findViewById(R.id.terminal);
        assertTrue(terminal.getText().toString().endsWith("first line"));

        LogRtlAis.appendLine("second line");
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper has run the update, the terminal must show the whole log joined with
        // newlines, not only the newest line.
        assertEquals(String.join("\n", LogRtlAis.getFullLog()), terminal.getText().toString());

        activity.findViewById(R.id.copybutton).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(terminal.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copied_to_clip), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.clearbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", terminal.getText().toString());
        assertTrue(LogRtlAis.getFullLog().isEmpty());
    }

    @Test
    public void failedStartOpensErrorDialog() {
        start(true);
        // The dialog title is expected to end with this id, 206, and the message to carry the
        // solution after a SOLUTION heading.
        RTLSDRAIS_Exception e = new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_ARGS_EMPTYWRONG);
        new BroadcastMessenger().send_StartStop(app, false, e);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertTrue(title.getText().toString().endsWith("Exception:206"));
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(e.getMessage() + "\n\nSOLUTION:\n" + e.solution, message.getText().toString());
    }

    @Test
    public void waterfallFollowsDriverAndButtonsMoveCorrectionAndClear() throws Exception {
        MainActivity activity = start(true);
        ViewGroup frame = activity.findViewById(R.id.fl_analyzerFrame);
        AnalyzerSurface surface = (AnalyzerSurface) frame.getChildAt(0);

        // Listens on the port the activity connects to. accept returns once the waterfall has
        // opened its link after the start broadcast, or it throws after the 10 second timeout.
        try (ServerSocket driver = new ServerSocket(10150)) {
            driver.setSoTimeout(10000);
            new BroadcastMessenger().send_StartStop(app, true, null);
            shadowOf(Looper.getMainLooper()).idle();
            driver.accept().close();
        }
        new BroadcastMessenger().send_StartStop(app, false, null);
        shadowOf(Looper.getMainLooper()).idle();

        // The surface gets 1024 equal levels at 162 MHz, with a 1.6 MHz sample rate, 10 frames per
        // second and a load of 0.5, so there is something to draw before the buttons are pressed.
        float[] mag = new float[1024];
        java.util.Arrays.fill(mag, -40);
        surface.draw(mag, 162000000L, 1600000, 10, 0.5);
        // One click on plus and one long click on minus must leave the shown correction at -9. The
        // drawn frame must then have two paths and one bitmap.
        activity.findViewById(R.id.bt_ppmplus).performClick();
        activity.findViewById(R.id.bt_ppmminus).performLongClick();
        RecordingCanvas before = RecordingCanvas.of(surface);
        assertTrue(before.texts.contains("PPM: -9"));
        assertEquals(2, before.paths);
        assertEquals(1, before.bitmaps);

        // Clearing the peaks must drop one path and the bitmap from the next drawn frame.
        activity.findViewById(R.id.bt_peak_clear).performClick();
        RecordingCanvas after = RecordingCanvas.of(surface);
        assertEquals(1, after.paths);
        assertEquals(0, after.bitmaps);
    }

    /** keeps what a view draws: its texts, and how many paths and bitmaps */
    static class RecordingCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();
        int paths;
        int bitmaps;

        /**
         * The 320 by 480 backing bitmap gives the canvas a size, while the overrides below draw
         * nothing.
         */
        RecordingCanvas() {
            super(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        }

        static RecordingCanvas of(AnalyzerSurface surface) {
            RecordingCanvas canvas = new RecordingCanvas();
            surface.draw(canvas);
            return canvas;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            paths++;
        }

        /**
         * Only this drawBitmap overload is counted; any other overload goes to Canvas and is not
         * counted.
         */
        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            bitmaps++;
        }
    }
}
