/*
 * Runs the AIS receiver driver inside an Android service that is both started and bound, and keeps
 * a foreground notification while it works. Clients bind through LocalBinder and call the request_
 * methods, which drive RtlAisJava and report results through BroadcastMessenger. The driver
 * answers through the OnProcessTalkCallback methods: OnOpened broadcasts the start and takes a
 * partial CPU wake lock, and OnClosed broadcasts the stop and asks the service to end. A
 * background thread polls the driver's running flag and the sound levels written by
 * OnNewSoundLevelStatistic, and broadcasts only when they change. The USB connection passed to
 * request_start is held until onDestroy closes it.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import eu.pribetec.rtl_sdr_ais_driver.core.ConfigDriver;
import eu.pribetec.rtl_sdr_ais_driver.core.RtlAisJava;
import eu.pribetec.rtl_sdr_ais_driver.tools.BroadcastMessenger;
import eu.pribetec.rtl_sdr_ais_driver.tools.LogRtlAis;
import eu.pribetec.rtl_sdr_ais_driver.tools.Logger;
import eu.pribetec.rtl_sdr_ais_driver.tools.MyGlobal;

/**
 * This is the core-program of this driver
 * <p>
 * We override onBind() Method to allow binding
 * <p>
 * When this Service is started we create a foreground "Notification" which opens the app settings when clicked.
 * <p>
 * A CPU wake lock is held while the driver is open.
 */
public class MyService extends Service implements RtlAisJava.OnProcessTalkCallback {
    private static final String TAG = "rtl_sdr_ais_driver:MyService";

    /**
     * Static, so OnClosed calls run one at a time even when they come from different service
     * instances.
     */
    private static final Object onClosedlocker = new Object();

    private final IBinder mBinder = new LocalBinder();
    /**
     * Every startForeground call uses this id, so a repeated call replaces the shown notification
     * rather than adding a second one.
     */
    private final int NOTIFICATION_ID = 46546;
    private BroadcastMessenger mBroadcastMessenger = new BroadcastMessenger();
    private UsbDeviceConnection mUsbDeviceConnection = null;
    /**
     * Created in ackquireWakeLock2019 once the driver reports it is open, and null until then.
     * Released by stopCommand2019 or onDestroy.
     */
    private PowerManager.WakeLock wl = null;
    /**
     * Last running state seen by the worker thread. It starts at false, so a driver that is
     * already running at the first poll produces one "alive" broadcast.
     */
    private boolean old_stat_driver = false;
    private MyBackgoundWorkerThread _workerThread = null;
    /**
     * Set by request_start whenever the config carries a demo value. OnNewAisStatistic only adds
     * message counts to the demo preferences when it is true.
     */
    private boolean isStartedfromDemo = false;
    /**
     * Latest sound levels in percent, written by OnNewSoundLevelStatistic and read by the worker
     * thread. oldlevelA and oldlevelB keep the values last broadcast, so unchanged levels send
     * nothing.
     */
    private int levelA = 0, levelB = 0;
    private int oldlevelA = 0, oldlevelB = 0;

    public MyService() {
    }

    @Override
    public void onCreate() {
        Logger.i("MyService:onCreate()");

        // The thread runs for the whole life of the service, whether or not the driver is running.
        // Only onDestroy interrupts it.
        _workerThread = new MyBackgoundWorkerThread();
        _workerThread.setName("MyBackgroundWorkerThread");
        _workerThread.setPriority(Thread.MAX_PRIORITY);
        _workerThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i("MyService:onStartCommand");

        // Each start command posts the foreground notification again. A service launched with
        // startForegroundService must call startForeground soon after it starts.
        this.createAndShowForegroundNotification2019();

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i("MyService:OnBind");

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after every client has unbound.
        Logger.i("MyService:OnUnbind");
        //we always return true
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.i("MyService:OnRebind");
    }


    /**
     * Teardown order: the polling thread is stopped first so it sends no further broadcasts. Then
     * the driver is stopped, the foreground state dropped, "not alive" broadcast and the callback
     * removed, so the wake lock that OnClosed would release is released here. The USB connection
     * is closed last, after the driver has been told to stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.i("MyService:onDestroy()");

        //stop thread
        try {
            // Only a live thread that is not already interrupted is interrupted. The 4 second join
            // gives the loop time to leave its sleep and exit before the driver is stopped.
            if ((_workerThread != null) && (_workerThread.isAlive()) && (!_workerThread.isInterrupted())) {
                _workerThread.interrupt();
                try {
                    _workerThread.join(4000);
                } catch (InterruptedException e) {
                    Logger.e("EXCEPTION #MyBackgroundWorker#: stop", e);
                }
            }
            _workerThread = null;
        } catch (Exception e2) {
            Logger.e("EXCEPTION2 #MyBackgroundWorker#: stop", e2);
        }

        RtlAisJava.stop_fast();

        stopForeground(true);

        mBroadcastMessenger.send_Life(this, false);

        //remove from callback list
        RtlAisJava.unregisterTalkCallback(this);
        if (wl != null && wl.isHeld()) wl.release();

        //at last close connection
        try {
            if (mUsbDeviceConnection != null) {
                Logger.i("MyService --> close USBDeviceConnection");
                LogRtlAis.appendLine("close Android USBDeviceConnection");
                mUsbDeviceConnection.close();
                mUsbDeviceConnection = null;
            }
        } catch (Exception e5) {
            Logger.e(e5.getMessage());
        }

        Logger.i("MyService:onDestroy() end");
    }


    /**
     * Binder for clients in the same process. getService hands back the running instance, so the
     * caller can invoke the request_ methods directly.
     */
    public class LocalBinder extends Binder {
        MyService getService() {
            // Return this instance of LocalService so clients can call public methods
            return MyService.this;
        }
    }


    /**
     * Builds an ongoing, low-importance notification and puts the service in the foreground. On
     * Android 10 and later this goes through the helper with the media playback service type.
     */
    private void createAndShowForegroundNotification2019() {
        NotificationCompat.Builder notificBuilder = getNotificationBuilder(this,
                "eu.pribetec.rtlsdraisdriver.notification.CHANNEL_ID_FOREGROUND",
                NotificationManagerCompat.IMPORTANCE_LOW);
        notificBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notification_boat)
                .setContentTitle(getText(R.string.local_service_started))
                .setContentText(getText(R.string.local_service_started_text));


        try {
            {
                String package_name = getPackageName();

                // Explicit component for the settings app's app-details screen. If building the
                // intent throws, the catch only logs, and the notification is still shown without
                // a click action.
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");

                // clicking the notification opens the app details settings
                Intent intent_gotoSettings = new Intent();
                intent_gotoSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent_gotoSettings.setData(android.net.Uri.parse("package:" + package_name));
                intent_gotoSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent_gotoSettings.setComponent(cn);


                // FLAG_IMMUTABLE exists only from API 23, so it is added only there.
                // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 12345 take
                // the new intent's extras.
                PendingIntent pi = PendingIntent.getActivity(this,
                        12345, intent_gotoSettings,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent
                                .FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                notificBuilder.setContentIntent(pi);

                Logger.d("setContentIntent");

            }
        } catch (Exception ed) {
            Logger.e(ed.getMessage());
        }

        // The three-argument startForeground with a service type exists only from Android 10.
        // Older versions use the plain two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MyServiceApiHelper.startForegroundWithType(this, NOTIFICATION_ID, notificBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(NOTIFICATION_ID, notificBuilder.build());

        Logger.i("###################### MyService startForeground #########################################");
    }

    /**
     * Creates a new partial wake lock tagged with TAG and acquires it if it is not held. Any
     * Throwable is logged and not rethrown, so OnOpened completes either way.
     */
    private void ackquireWakeLock2019() {
        try {
            wl = null;
            Object obj = getSystemService(Context.POWER_SERVICE);
            if (obj instanceof PowerManager)
                wl = ((PowerManager) obj).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            if (!wl.isHeld()) {
                wl.acquire();
                Logger.d("CPU WakeLock acquire");
                LogRtlAis.appendLine("CPU WakeLock acquire");
            }
            if (wl.isHeld()) {
                Logger.d("Cpu wake lock. OK");
                LogRtlAis.appendLine("Cpu wake lock. OK");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Logger.e(t.getMessage());
        }
    }

    /**
     * From Android O a notification needs an existing channel, which prepareChannel creates. Below
     * O there are no channels, so PRIORITY_MIN sets how prominent the notification is instead.
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context, String channelId, int importance) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            prepareChannel(context, channelId, importance);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context, channelId);
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        return builder;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void prepareChannel(Context context, String id, int importance) {
        final String appName = context.getString(R.string.app_name);
        String description = context.getString(R.string.notifications_channel_description);
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            // The channel is created only when missing, so the importance and settings of an
            // existing channel stay as they are.
            NotificationChannel nChannel = nm.getNotificationChannel(id);

            if (nChannel == null) {
                nChannel = MyServiceApiHelper.newChannel(id, appName, importance);
                nChannel.setDescription(description);

                nm.createNotificationChannel(nChannel);
            }
        }
    }

    /**
     * Builds a foreground notification with the one-argument builder, so no channel id is set on
     * it.
     */
    private void makeForegroundNotificationNew() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification_boat);
        builder.setWhen(System.currentTimeMillis());
        // Make this service run in the foreground, supplying the ongoing
        // notification to be shown to the user while in this state.
        CharSequence text = getText(R.string.local_service_started);
        builder.setContentTitle(text);
        builder.setColor(38536);
        builder.setContentText(getText(R.string.local_service_started_text));

        startForeground(NOTIFICATION_ID, builder.build());
    }


    /**
     * stops the driver, or the service if the driver is not running
     */
    public void request_stop_driver() {
        Logger.i("MyService: RequestStopDriver");
        LogRtlAis.appendLine(" ");
        LogRtlAis.appendLine("#####RequestStopDriver ");

        // If the driver is running, this only asks it to stop; the service winds down later, when
        // the driver calls OnClosed. Otherwise no OnClosed will come, so the stop broadcast and
        // stopCommand2019 happen here.
        if (RtlAisJava.native_isRunning() == true) {
            //stop driver
            RtlAisJava.stop_fast();
        } else {
            //driver was already stopped, raise of event, to update UI and stop
            mBroadcastMessenger.send_StartStop(this, false, null);
            //stop self and remove from front
            stopCommand2019();
        }
    }

    /**
     * reports whether the driver is still running
     */
    public void request_status() {
        Logger.i("MyService: RequestStatusOfDriver");
        LogRtlAis.appendLine(" ");
        LogRtlAis.appendLine("#####RequestStatusOfDriver ");

        // A stopped driver also ends the service, so a client asking for status after the driver
        // has died removes the foreground state.
        if (RtlAisJava.native_isRunning() == false) {
            mBroadcastMessenger.send_Life(this, false);
            LogRtlAis.appendLine("driver is stopped");
            //stop self and remove from front
            stopCommand2019();
        } else {
            mBroadcastMessenger.send_Life(this, true);
            LogRtlAis.appendLine("driver is running");
        }

    }

    /**
     * starts the search for the PPM error
     */
    public void request_search_ppm() {
        // If starting the search throws, the driver is stopped and a stopped event carrying the
        // exception is broadcast, just as a failed start is handled.
        try {
            Logger.i("MyService: request_search_ppm");
            LogRtlAis.appendLine(" ");
            LogRtlAis.appendLine("#####RequestSearchPPM");

            //request driver to start ppm search
            RtlAisJava.native_StartSearchPPM();
        } catch (Exception ex) {
            //if any error exists stop driver
            RtlAisJava.stop_fast();
            //raise of event, to update UI
            mBroadcastMessenger.send_StartStop(this, false, ex);
            ex.printStackTrace();
        }
    }


    /**
     * starts the driver
     */
    public int request_start(ConfigDriver cfd, UsbDeviceConnection connection) {
        try {
            Logger.i("MyService: request_start");
            // Goes into the foreground before the driver starts, so the service is not stopped
            // while the driver opens.
            this.createAndShowForegroundNotification2019();

            LogRtlAis.appendLine(" ");
            LogRtlAis.appendLine("#####RequestStartofDriver");

            isStartedfromDemo = false;
            // Any demo value other than NOT_DEFINED counts as a demo start.
            if (cfd.demo != ConfigDriver.NOT_DEFINED) isStartedfromDemo = true;

            // If the driver is already running, this broadcasts started=true with
            // JAVA_NATIVE_ALREADY_RUNS and returns 1. It leaves the stored connection and the
            // callbacks untouched.
            if (RtlAisJava.native_isRunning() == true) {
                LogRtlAis.appendLine("Service is already or still running.");
                RTLSDRAIS_Exception ex = new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_NATIVE_ALREADY_RUNS);
                mBroadcastMessenger.send_StartStop(this, true, ex);
                return 1;
            }

            //stop driver if already running
            if (RtlAisJava.native_isRunning() == true) {
                LogRtlAis.appendLine("Service is already running. Stopping... ");
                Logger.i("###################################MyService: Service is running. Stopping... ");
                RtlAisJava.wait_forDriverStopped();
                RtlAisJava.stop_fast();
                RtlAisJava.wait_forDriverStopped();

                //if still not stopped do an error-output
                if (RtlAisJava.native_isRunning() == true) {
                    RTLSDRAIS_Exception ex = new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_NATIVE_ALREADY_RUNS);
                    mBroadcastMessenger.send_StartStop(this, false, ex);

                    RtlAisJava.stop_safe();
                    stopCommand2019();
                    return 0;
                }
            }


            // Kept so that onDestroy can close the connection after the driver has been told to
            // stop.
            mUsbDeviceConnection = connection;

            //now start the RTLSDR AIS driver
            Logger.i(cfd.toString());
            LogRtlAis.appendLine("#rtl_sdr_ais_driver " + cfd.toString());

            //register for callback
            RtlAisJava.unregisterTalkCallback(this);

            RtlAisJava.registerTalkCallback(this);

            //start the driver
            RtlAisJava.start(cfd);


        } catch (Exception ex) {
            //stop driver
            RtlAisJava.stop_fast();
            //raise of event, to update UI
            mBroadcastMessenger.send_StartStop(this, false, ex);
            ex.printStackTrace();
        }


        return START_STICKY;
    }

    /**
     * Called from the worker thread to send the driver's alive or stopped state.
     */
    void sendLifeTeleFromTask(boolean stat) {
        mBroadcastMessenger.send_Life(this, stat);
    }

    void sendSoundLevelFromTask() {
        mBroadcastMessenger.send_SoundLevel(this, levelA, levelB);
    }

    /**
     * Drops the foreground notification, releases the wake lock, and calls stopSelf. The service
     * is actually destroyed only once no client is still bound.
     */
    private void stopCommand2019() {
        try {
            Logger.i("MyService: stopCommand2019");

            stopForeground(true);

            //stop wake lock: do not forget.
            try {
                if (wl != null && wl.isHeld()) {
                    wl.release();
                    LogRtlAis.appendLine("Wake lock released");
                    Logger.d("Wake lock release");
                }
            } catch (Throwable wakeEx) {
                Logger.e(wakeEx.getMessage());
            }

            stopSelf();

        } catch (Exception ex) {
            Logger.i(ex.getMessage());
        }

    }

    /*******************************************************************************
     *
     * CALLBACKS FROM RtlAisJava.OnProcessTalkCallback
     *
     *******************************************************************************/
    @Override
    public void OnProcessTalk(String message) {
        LogRtlAis.appendLine(message);
    }

    @Override
    public void OnClosed(int exit_code, RTLSDRAIS_Exception ex) {
        // Keeps two close notifications from sending their broadcasts and stop sequences at the
        // same time.
        synchronized (onClosedlocker) {

            //just make a broadcast
            Logger.i("MyService: OnClosed");
            // Broadcasts stopped, passing on the exception the driver supplied with its exit.
            mBroadcastMessenger.send_StartStop(this, false, ex);

            stopCommand2019();

        }

    }

    @Override
    public void OnOpened() {
        //notify that the driver was opened

        mBroadcastMessenger.send_StartStop(this, true, null);
        // The wake lock is taken only after the driver reports it is open. It keeps the CPU
        // running while the screen is off, until it is released on close or destroy.
        ackquireWakeLock2019();
    }


    @Override
    public void OnNewAisStatistic(int channel1, int channel2) {
        Logger.i("MyService: OnNewAisStatistic");

        //update message count for demo version

        try {
            // Demo counts are only updated for a demo start where at least one channel count is
            // non-zero. For example, with 100 messages stored for A, channel1=5 and channel2=0
            // give 105 for A and leave B unchanged.
            if ((isStartedfromDemo == false) || ((channel1 == 0) && (channel2 == 0))) {
                //do nothing for registered version
            } else {
                SharedPreferences shpref_old = getSharedPreferences(MyGlobal.PREFS_DEMO, Context.MODE_PRIVATE);
                SharedPreferences.Editor sh_editor = shpref_old.edit();

                //get already received messages
                if (channel1 != 0) {
                    int chanA_msg = shpref_old.getInt(MyGlobal.PREFS_CHANA_MSG, 0);
                    chanA_msg = chanA_msg + channel1;
                    sh_editor.putInt(MyGlobal.PREFS_CHANA_MSG, chanA_msg);
                    Logger.i("MyService: chanA_msg  update " + chanA_msg);
                }
                if (channel2 != 0) {
                    int chanB_msg = shpref_old.getInt(MyGlobal.PREFS_CHANB_MSG, 0);
                    chanB_msg = chanB_msg + channel2;
                    sh_editor.putInt(MyGlobal.PREFS_CHANB_MSG, chanB_msg);
                    Logger.i("MyService: chanB_msg  update " + chanB_msg);
                }

                // apply writes asynchronously. Exceptions from the preferences are swallowed, so
                // the quality broadcast below is sent either way.
                sh_editor.apply();
            }
        } catch (Exception ed) {
        }


        mBroadcastMessenger.send_Quality(this, channel1, channel2);


    }

    @Override
    public void OnNewPPMStatistic(int i_ppm, int i_snr_db, int i_signal_level) {
        LogRtlAis.appendLine("PPM:" + i_ppm + "|" + i_snr_db + "/" + i_signal_level);
    }

    @Override
    public void OnNewSoundLevelStatistic(int percent, int channel) {
        // Channel 0 sets level A, and any other channel value sets level B.
        if (channel == 0) levelA = percent;
        else levelB = percent;
    }


    /***
     *  Background-Worker Thread used for:
     * - reporting changes of the driver status
     * - creating sound level events
     */
    class MyBackgoundWorkerThread extends Thread {

        public void run() {
            Logger.i("RTL SDR AIS --> MyBackgroundWorker Start");

            // The sleep below throws InterruptedException when onDestroy interrupts the thread,
            // which clears the flag. Interrupting again sets it back, so this condition ends the
            // loop.
            while (!this.isInterrupted()) {
                try {
                    //check if driver has changed status without a reason!

                    Thread.sleep(MyGlobal.TIMER_BG_STATUS_LIFE);

                    boolean driver_runs = RtlAisJava.native_isRunning();
                    // Only a change of the running state is broadcast, so a steady state sends
                    // nothing between polls.
                    if (old_stat_driver != driver_runs) {
                        old_stat_driver = driver_runs;

                        Logger.i("MyService: mBackgroundTimer --> sendLifeTeleFromBackgroundWorkerThread");
                        sendLifeTeleFromTask(RtlAisJava.native_isRunning());
                    }

                    //check if sound-level has changed
                    if (oldlevelA != levelA || oldlevelB != levelB) {
                        oldlevelA = levelA;
                        oldlevelB = levelB;
                        sendSoundLevelFromTask();
                    }
                } catch (InterruptedException e) {
                    this.interrupt();
                }
            }

            Logger.i("RTL SDR AIS --> MyBackgroundWorker END");
        }


    }

}
