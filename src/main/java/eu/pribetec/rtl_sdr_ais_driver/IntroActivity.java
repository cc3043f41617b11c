/*
 * Shows a three-slide AppIntro and guards it with a disclaimer dialog that reappears until the
 * user accepts it. Acceptance is saved as a boolean in the first-time shared preferences, and
 * onResume reads that flag. Accepting lets the user continue the slides; declining or cancelling
 * the dialog closes the activity, and Done also closes it.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.appintro.AppIntro;

import eu.pribetec.rtl_sdr_ais_driver.intro.IntroFirstSlide;
import eu.pribetec.rtl_sdr_ais_driver.intro.IntroSecondSlide;
import eu.pribetec.rtl_sdr_ais_driver.intro.IntroThirdSlide;
import eu.pribetec.rtl_sdr_ais_driver.tools.Logger;
import eu.pribetec.rtl_sdr_ais_driver.tools.MyGlobal;

public class IntroActivity extends AppIntro {
    private AlertDialog disclaimerDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The slides appear in the order they are added.
        addSlide(new IntroFirstSlide());
        addSlide(new IntroSecondSlide());
        addSlide(new IntroThirdSlide());
    }

    @Override
    public void onDonePressed(Fragment currentFragment)
    {
        super.onDonePressed(currentFragment);
        Logger.i("IntroActivity onDonePressed");
        finish();
    }

    /**
     * Checked on every resume, so leaving and returning without accepting shows the disclaimer
     * again, unless it is still open.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences(MyGlobal.PREFS_FIRSTTIME, MODE_PRIVATE);
        boolean is_accepted = prefs.getBoolean(MyGlobal.PREF_DISCLAIMER_ACCEPTED, false);
        // The isShowing check stops a second dialog from opening over one that is already visible.
        if (!is_accepted && (disclaimerDialog == null || !disclaimerDialog.isShowing()))
            showDisclaimerDialog();
    }

    public void showDisclaimerDialog()
    {
        // setCancelable(false) keeps back presses and outside taps from dismissing the dialog, so
        // only OK or Cancel ends it. OK records acceptance and leaves the intro open; Cancel
        // finishes the activity.
        disclaimerDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert).setCancelable(false).setTitle(getString(R.string.disclaimer_title)).setMessage(R.string.disclaimer).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                SharedPreferences prefs = getSharedPreferences(MyGlobal.PREFS_FIRSTTIME, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(MyGlobal.PREF_DISCLAIMER_ACCEPTED, true);
                // commit writes the flag synchronously, so the next onResume already sees it.
                editor.commit();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                finish();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Any cancel of the dialog also closes the intro without recording acceptance.
                finish();
            }
        }).show();
    }
}
