/*
 * Builds the main screen and keeps it in step with the driver. onCreate sets up the two-page pager
 * and a receiver for the driver's broadcasts. It also adds a fragment-lifecycle hook and a log
 * callback, both of which render the whole driver log into the log page. Start/stop broadcasts
 * drive two separate things: a nonzero exception id opens the shared error dialog, and the running
 * flag starts or stops the single WFMain that feeds the waterfall surface. onDestroy unregisters
 * the receiver and the log callback and stops WFMain.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import eu.pribetec.rtl_sdr_ais_driver.guimain.MainPagerAdapter;
import eu.pribetec.rtl_sdr_ais_driver.tools.LogRtlAis;
import eu.pribetec.rtl_sdr_ais_driver.tools.Logger;
import eu.pribetec.rtl_sdr_ais_driver.tools.MyGlobal;
import eu.pribetec.rtl_sdr_ais_driver.tools.RtlAisErrorDialog;
import eu.pribetec.rtl_sdr_ais_driver.tools.StrRes;
import eu.pribetec.rtl_sdr_ais_driver.waterfall.AnalyzerSurface;
import eu.pribetec.rtl_sdr_ais_driver.waterfall.WFMain;

/**
 * Launcher screen: a pager with the driver log and the waterfall. It follows the driver through
 * its broadcasts: a failed start opens the error dialog, a running driver feeds the waterfall.
 */
public class MainActivity extends FragmentActivity {
    /**
     * Passed to WFMain.start, together with WATERFALL_SCALE, each time a broadcast reports the
     * driver running.
     */
    private static final int FFT_SIZE = 1024;
    /**
     * 1.6 MHz / 8 = 200 kHz shown, around both AIS channels at +/- 25 kHz.
     */
    private static final int WATERFALL_SCALE = 8;

    /**
     * Created in onCreate. Later code reaches the live log and waterfall fragments through its
     * getRegisteredFragment, and every caller checks for null because a page may not exist yet.
     */
    private MainPagerAdapter mPagerAdapter;
    private RtlAisErrorDialog mErrorDialog;
    /**
     * One instance for the activity's life. Each running broadcast calls start on it, and each
     * stopped broadcast and onDestroy call stop.
     */
    private final WFMain mWFMain = new WFMain();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before the first Logger.i call just below.
        Logger.init("rtl_sdr_ais_driver");
        Logger.i("MainActivity-->onCreate()");
        //init static instance of resources
        StrRes.res = getResources();

        setContentView(R.layout.activity_main);
        mPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(mPagerAdapter);
        // the log page gets the text held so far as soon as its view exists
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // The false argument watches only fragments held directly by this manager, which
                // is the one the pager adapter was given. The full log is joined with newlines, so
                // a log page recreated after scrolling away shows everything logged so far.
                if (f instanceof MessageFragment)
                    ((MessageFragment) f).UpdateTerminalTextView(TextUtils.join("\n", LogRtlAis.getFullLog()));
            }
        }, false);

        // A single dialog for the activity's life; every failed start reuses it.
        mErrorDialog = new RtlAisErrorDialog(this);

        IntentFilter filter = new IntentFilter(MyGlobal.BROADCAST);
        // From API 33 a context-registered receiver can be given RECEIVER_NOT_EXPORTED, here
        // passed through MyServiceApiHelper, so only this app's own broadcasts reach it. Older
        // releases have no such flag and use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)//Android SDK >= 33
            MyServiceApiHelper.registerReceiver(this, mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mReceiver, filter);
        // Paired with unregisterCallback in onDestroy, so log lines stop reaching this activity
        // once it is gone.
        LogRtlAis.registerCallback(mLogCallback);

        // The preference reads false when it has never been written, so a first launch opens
        // IntroActivity on top. This activity is still fully set up beneath it.
        if (!getSharedPreferences(MyGlobal.PREFS_FIRSTTIME, MODE_PRIVATE).getBoolean(MyGlobal.PREF_DISCLAIMER_ACCEPTED, false))
            startActivity(new Intent(this, IntroActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i("MainActivity-->onDestroy()");
        // The receiver is removed before mWFMain.stop(), so no running broadcast can restart the
        // waterfall after it has been stopped.
        unregisterReceiver(mReceiver);
        LogRtlAis.unregisterCallback(mLogCallback);
        mWFMain.stop();
    }

    /**
     * Redraws the log page from the full log and does nothing while the page or its view is
     * missing; in that case the lifecycle hook in onCreate fills the view once it exists. It
     * touches views, so it must run on the UI thread, which is why the log callback posts it
     * there.
     */
    private void updateTerminal() {
        MessageFragment f = (MessageFragment) mPagerAdapter.getRegisteredFragment(MainPagerAdapter.PAGE_MESSAGE);
        if (f != null && f.getView() != null)
            f.UpdateTerminalTextView(TextUtils.join("\n", LogRtlAis.getFullLog()));
    }

    /**
     * Both events rebuild the whole text rather than appending one line. A cleared log therefore
     * empties the page, and an appended line shows in order after the rest.
     */
    private final LogRtlAis.Callback mLogCallback = new LogRtlAis.Callback() {
        // Called on the thread that logs, often the driver's.
        @Override
        public void onAppend(String line) {
            runOnUiThread(new Runnable() {
                public void run() {
                    updateTerminal();
                }
            });
        }

        @Override
        public void onClear() {
            runOnUiThread(new Runnable() {
                public void run() {
                    updateTerminal();
                }
            });
        }
    };

    /**
     * Acts only on start/stop messages. The error check and the waterfall check are independent,
     * so one broadcast can both show the dialog and stop the waterfall. Example: exception id
     * EXIT_OK, which is also the default when the extra is absent, together with running true just
     * starts the waterfall.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(MyGlobal.BROADCAST_EXTRA_MESSAGE_TYP, 0) != MyGlobal.BROADCAST_MESSAGE_STARTSTOP)
                return;
            int exception_id = intent.getIntExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID, RTLSDRAIS_Exception.EXIT_OK);
            if (exception_id != RTLSDRAIS_Exception.EXIT_OK)
                mErrorDialog.show(exception_id,
                        intent.getStringExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID_MSG),
                        intent.getStringExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID_SOL));

            if (intent.getBooleanExtra(MyGlobal.BROADCAST_EXTRA_DRIVER_RUNS, false)) {
                WatterfallFragment f = (WatterfallFragment) mPagerAdapter.getRegisteredFragment(MainPagerAdapter.PAGE_WATERFALL);
                // The waterfall starts only if its page and surface already exist when this
                // broadcast arrives; otherwise this broadcast starts nothing.
                AnalyzerSurface surface = f == null ? null : f.getAnalyzerSurface();
                if (surface != null)
                    mWFMain.start(surface, FFT_SIZE, WATERFALL_SCALE);
            } else {
                // A broadcast without the running extra counts as stopped, because that extra
                // defaults to false.
                mWFMain.stop();
            }
        }
    };
}
