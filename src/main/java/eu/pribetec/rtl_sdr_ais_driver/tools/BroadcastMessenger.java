/*
 * Builds and sends the driver's status broadcasts to receivers listening for the
 * MyGlobal.BROADCAST action. Each send_ method creates a new Intent with that action and a
 * message-type extra (start/stop, life, quality or sound). It adds the extras for that type and
 * passes the Intent to the given Context's sendBroadcast. All four methods hold one per-instance
 * lock, so concurrent calls on one instance go out one at a time.
 */
package eu.pribetec.rtl_sdr_ais_driver.tools;

import android.content.Context;
import android.content.Intent;

import eu.pribetec.rtl_sdr_ais_driver.RTLSDRAIS_Exception;

public class BroadcastMessenger {
    /**
     * Shared by every send_ method; a second instance has its own lock and does not serialize with
     * this one.
     */
    private final Object locker = new Object();

    public BroadcastMessenger() {
    }


    public void send_StartStop(Context ct, boolean driver_run, Exception ex) {
        synchronized (locker) {
            Logger.i("BroadcastMessenger:send_StartStop " + "driver_run=" + driver_run);
            Intent dlgIntent = new Intent();
            dlgIntent.setAction(MyGlobal.BROADCAST);
            dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_MESSAGE_TYP, MyGlobal.BROADCAST_MESSAGE_STARTSTOP);
            dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_DRIVER_RUNS, driver_run);
            // Without an exception only the type and run-state extras are sent, so receivers can
            // test for the exception-id extra to tell a failure from a normal start or stop.
            if (ex != null) {
                RTLSDRAIS_Exception x;
                // Any other exception is wrapped under JAVA_DO_OTHER_EXCEPTION with its own
                // message, so a receiver always gets an id.
                if (ex instanceof RTLSDRAIS_Exception)
                    x = (RTLSDRAIS_Exception) ex;
                else
                    x = new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_OTHER_EXCEPTION, ex.getMessage());
                dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID, x.id);
                // Empty message or solution text is left out rather than sent as an empty extra.
                if (!x.getMessage().isEmpty())
                    dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID_MSG, x.getMessage());
                if (!x.solution.isEmpty())
                    dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_EXCEPTION_ID_SOL, x.solution);
            }
            ct.sendBroadcast(dlgIntent);
            Logger.i("BroadcastMessenger:send_StartStop " + "done");
        }
    }

    public void send_Life(Context ct, boolean driver_run) {
        synchronized (locker) {
            Logger.i("BroadcastMessenger:send_Life " + " driver_run=" + driver_run);
            Intent dlgIntent = new Intent();
            dlgIntent.setAction(MyGlobal.BROADCAST);
            dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_MESSAGE_TYP, MyGlobal.BROADCAST_MESSAGE_LIFE);
            dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_DRIVER_RUNS, driver_run);
            ct.sendBroadcast(dlgIntent);
            Logger.i("BroadcastMessenger:send_Life " + "done");
        }
    }

    /**
     * Carries the two channel counts as int extras, A and B under separate keys.
     */
    public void send_Quality(Context ct, int msg_chan_a, int msg_chan_b) {
        synchronized (locker) {
            Logger.i("BroadcastMessenger:send_Quality" + " msg_chan_a/msg_chan_b " + msg_chan_a + "/" + msg_chan_b);
            Intent dlgIntent = new Intent();
            dlgIntent.setAction(MyGlobal.BROADCAST);
            dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_MESSAGE_TYP, MyGlobal.BROADCAST_MESSAGE_QUALITY);
            dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_CHAN_A_MSG, msg_chan_a);
            dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_CHAN_B_MSG, msg_chan_b);
            ct.sendBroadcast(dlgIntent);
            Logger.i("BroadcastMessenger:send_Quality done");
        }
    }

    /**
     * Unlike the other sends, this one writes no log lines.
     */
    public void send_SoundLevel(Context ct, int msg_chan_a_level, int msg_chan_b_level) {
        synchronized (locker) {
            Intent dlgIntent = new Intent();
            dlgIntent.setAction(MyGlobal.BROADCAST);
            dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_MESSAGE_TYP, MyGlobal.BROADCAST_MESSAGE_SOUND);
            dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_CHAN_A_LEVEL, msg_chan_a_level);
            dlgIntent.putExtra(MyGlobal.BROADCAST_EXTRA_CHAN_B_LEVEL, msg_chan_b_level);
            ct.sendBroadcast(dlgIntent);
        }
    }

}
