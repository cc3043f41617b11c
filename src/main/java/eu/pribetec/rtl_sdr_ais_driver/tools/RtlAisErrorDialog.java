/*
 * Shows a non-cancelable alert for a driver exception, with the id in the title and the message
 * and solution in the body. show may be called from any thread: it packs the content into a
 * Message and posts it to a Handler. The Handler's handleMessage then builds and shows the dialog
 * on its own thread, using the stored Context.
 */
package eu.pribetec.rtl_sdr_ais_driver.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import eu.pribetec.rtl_sdr_ais_driver.R;

import java.lang.ref.WeakReference;

public class RtlAisErrorDialog {
    private Context ct;
    private MyHandler mHandler;

    public RtlAisErrorDialog(Context ct_in) {
        this.ct = ct_in;
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // the object must be created on a thread that has one, normally the UI thread.
        mHandler = new MyHandler(this);
    }

    // the dialog is shown by the handler, not directly here
    public void show(int exception_id, String excpetion_id_msg, String solution_msg) {
        Content content = new Content();
        content.exception_id = exception_id;
        content.excpetion_id_msg = excpetion_id_msg;
        content.solution_msg = solution_msg;

        Message msg = new Message();
        msg.what = 1;
        msg.obj = content;
        mHandler.sendMessage(msg);
    }

    public class Content {
        int exception_id;
        String excpetion_id_msg;
        String solution_msg;
    }

    static class MyHandler extends Handler {
        /**
         * Weak, so pending messages don't keep the outer object alive; if it has been collected,
         * the message is dropped and no dialog appears.
         */
        private final WeakReference<RtlAisErrorDialog> mRtlAisErrorDialog;

        MyHandler(RtlAisErrorDialog rtlAisErrorDialog) {
            mRtlAisErrorDialog = new WeakReference<>(rtlAisErrorDialog);
        }

        @Override
        public void handleMessage(Message msg) {
            RtlAisErrorDialog rtlAisErrorDialog = mRtlAisErrorDialog.get();
            if (rtlAisErrorDialog != null) {
                // msg.what is not checked; every message is treated as Content.
                Content c = (Content) msg.obj;
                showRtlAisError(rtlAisErrorDialog.ct, c.exception_id, c.excpetion_id_msg, c.solution_msg);
            }
        }

        private void showRtlAisError(Context ct, int exception_id, String excpetion_id_msg, String solution_msg) {
            // For id 5 the title reads "RTL AIS Driver says:" followed by a line "Exception:5".
            String chtitle = "RTL AIS Driver says" + ":" + "\n" + "Exception" + ":" + exception_id;
            String chmessage = excpetion_id_msg + "\n\n";
            chmessage += "SOLUTION" + ":" + "\n";
            chmessage += solution_msg;

            String chok = "Close";
            String chning = null;
            myInfoDialog(ct, chtitle, chmessage, chok, chning);
        }

        private void myInfoDialog(Context ct, String chtitle, String chmessage, String chok, String chning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ct, R.style.MyAlertDialogStyle);
            builder.setTitle(chtitle);
            builder.setMessage(chmessage);
            builder.setCancelable(false);
            if (chok != null)
                builder.setPositiveButton(chok, null);
            if (chning != null)
                builder.setNegativeButton(chning, null);
            // A failure while showing is logged as an error and not rethrown to the Handler.
            try {
                builder.show();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
    }
}
