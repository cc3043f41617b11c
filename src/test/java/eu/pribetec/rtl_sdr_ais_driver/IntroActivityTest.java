/*
 * Drives IntroActivity under Robolectric through its first-run flow: the disclaimer dialog shown
 * at start, the stored acceptance flag, the three slides and the button that closes the intro. One
 * test accepts and walks to the end. The other declines and expects the activity to finish with
 * nothing stored. Two recursive helpers search the content view tree, one for a TextView with a
 * given text and one for the first view of a type, so the tests need no view ids.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import eu.pribetec.rtl_sdr_ais_driver.tools.MyGlobal;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void slidesDisclaimerAcceptanceAndDone() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        // Runs the tasks posted to the main looper, so the first slide and the disclaimer are in
        // place before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        View root = intro.findViewById(android.R.id.content);
        assertTrue(hasText(root, intro.getString(R.string.intro_first_slide)));

        AlertDialog disclaimer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclaimer.isShowing());
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.getSharedPreferences(MyGlobal.PREFS_FIRSTTIME, Context.MODE_PRIVATE).getBoolean(MyGlobal.PREF_DISCLAIMER_ACCEPTED, false));
        // Counts the dialogs shown so far; a pause and resume must add none, so an accepted
        // disclaimer is not asked again.
        int shown = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        ViewPager pager = find(root, ViewPager.class);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the three pages.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasText(root, intro.getString(R.string.intro_third_slide)));

        // The first Button in depth-first order is the control that ends the intro.
        find(root, Button.class).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void cancelledDisclaimerClosesIntro() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(intro.isFinishing());
        // Reads the same preferences file through the application context. False is also the
        // default, so this holds when the key was never written.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(MyGlobal.PREFS_FIRSTTIME, Context.MODE_PRIVATE)
                .getBoolean(MyGlobal.PREF_DISCLAIMER_ACCEPTED, false));
    }

    /**
     * Depth-first search that returns true as soon as a TextView's text equals the string exactly,
     * and false for a leaf without it.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Returns the first view of the type in pre-order, the root itself included, or null when the
     * tree holds none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
