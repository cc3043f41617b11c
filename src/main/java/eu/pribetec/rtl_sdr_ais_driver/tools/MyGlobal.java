/*
 * Central constants shared by the driver: intent actions, broadcast extra keys and message-type
 * codes, saved-state and preference keys, and timing values. The action strings and broadcast keys
 * are built from PACKAGENAME, so they form one namespace that senders and receivers must both take
 * from here.
 */
package eu.pribetec.rtl_sdr_ais_driver.tools;

public class MyGlobal {
    public static final String PACKAGENAME = "eu.pribetec.rtl_sdr_ais_driver";
    public final static String DEFAULT_USPFS_PATH = "/dev/bus/usb";
    public static final int TIMER_BG_STATUS_LIFE = 1000;
    public static final int RTLAIS_STOP_WAIT_TIMEOUT = 2500;
    public static final int RTLAIS_STOP_INTERVALL = 200;


    public static final String SAVED_INSTANCE_STAT_DRIVER = "rtl_sdr_ais_driver_running";
    public static final String SAVED_INSTANCE_STAT_DEMO = "rtl_sdr_ais_demo_en";

    /**
     * Action set on every intent from BroadcastMessenger; BROADCAST_RCV adds a further suffix to
     * the same prefix, so the two actions differ.
     */
    public static final String BROADCAST = MyGlobal.PACKAGENAME + ".Broadcast";
    public static final String BROADCAST_RCV = MyGlobal.PACKAGENAME + ".Broadcast" + ".ReqLIfe";

    public static final String PREFS_FIRSTTIME = "first_time_start";
    public static final String PREFS_DEMO = "demo";
    public static final String PREFS_CHANA_MSG = "chan_a_msg";
    public static final String PREFS_CHANB_MSG = "chan_b_msg";


    public static final String ACTION_USB_PERMISSION = PACKAGENAME + ".USB_PERMISSION";
    public static final String EXTRA_START_ACTION = PACKAGENAME + ".START_ACTION";

    /**
     * Values for the EXTRA_START_ACTION extra; each code is distinct, from 0 to 3.
     */
    public static final int START_ACTION_START = 0;
    public static final int START_ACTION_STOP = 1;
    public static final int START_ACTION_STATUS = 2;
    public static final int START_ACTION_SEARCHPPM = 3;

    /**
     * Holds one of the BROADCAST_MESSAGE_ codes below, which decides which other extras a receiver
     * should read.
     */
    public static final String BROADCAST_EXTRA_MESSAGE_TYP = PACKAGENAME + ".MessageType";
    public static final String BROADCAST_EXTRA_DRIVER_RUNS = PACKAGENAME + ".DriverRuns";
    public static final String BROADCAST_EXTRA_CHAN_A_MSG = PACKAGENAME + ".chan_a_msg";
    public static final String BROADCAST_EXTRA_CHAN_B_MSG = PACKAGENAME + ".chan_b_msg";
    public static final String BROADCAST_EXTRA_CHAN_A_LEVEL = PACKAGENAME + ".chan_a_level";
    public static final String BROADCAST_EXTRA_CHAN_B_LEVEL = PACKAGENAME + ".chan_b_level";
    public static final String BROADCAST_EXTRA_EXCEPTION_ID = PACKAGENAME + ".ExceptionId";
    public static final String BROADCAST_EXTRA_EXCEPTION_ID_MSG = PACKAGENAME + ".excpetion_id_msg";
    public static final String BROADCAST_EXTRA_EXCEPTION_ID_SOL = PACKAGENAME + ".solution_msg";

    /**
     * Start/stop carries the driver-runs flag plus an optional exception id, message and solution;
     * life carries the flag only; quality carries the two channel message counts; sound carries
     * the two channel levels.
     */
    public static final int BROADCAST_MESSAGE_STARTSTOP = 1;
    public static final int BROADCAST_MESSAGE_LIFE = 2;
    public static final int BROADCAST_MESSAGE_QUALITY = 3;
    public static final int BROADCAST_MESSAGE_SOUND = 4;

    //shared prefs
    public static final String PREF_INTRO_SHOWED = "pref_intro_showed";
    public static final String PREF_DISCLAIMER_ACCEPTED = "pref_disclaimer_accepted";
    public static final String PREF_FIRST_TIME_START = "pref_first_time_start";

}
