/*
 * Static wrapper over android.util.Log that writes every message under the single tag passed to
 * init. Until init receives a non-null tag, every call returns without logging. Null or empty
 * messages are skipped even when a Throwable is supplied, so that throwable is not logged either.
 * The info, debug and error methods map directly to Log.i, Log.d and Log.e.
 */
package eu.pribetec.rtl_sdr_ais_driver.tools;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

    private static String log_tag;

    private Logger() {
    }

    public static void init(String log_tag_in) {
        log_tag = log_tag_in;
    }

    public static void i(String msg) {
        if (log_tag == null)
            return; // no log
        if (!TextUtils.isEmpty(msg))
            Log.i(log_tag, msg);
    }

    public static void i(String msg, Throwable e) {
        if (log_tag == null)
            return; // no log
        if (!TextUtils.isEmpty(msg))
            Log.i(log_tag, msg, e);
    }

    /**
     * The Class overloads prefix the simple class name, e.g. class Foo with "start" logs
     * "Foo:start".
     */
    public static void d(Class cls, String msg) {
        if (log_tag == null)
            return; // no log
        if (!TextUtils.isEmpty(msg))
            Log.d(log_tag, cls.getSimpleName() + ":" + msg);
    }

    public static void d(String msg) {
        if (log_tag == null)
            return; // no log
        if (!TextUtils.isEmpty(msg))
            Log.d(log_tag, msg);
    }

    public static void d(Class cls, String msg, Throwable e) {
        if (log_tag == null)
            return; // no log
        if (!TextUtils.isEmpty(msg))
            Log.d(log_tag, cls.getSimpleName() + ":" + msg, e);
    }

    public static void e(String msg) {
        if (log_tag == null)
            return; // no log
        if (!TextUtils.isEmpty(msg))
            Log.e(log_tag, msg);
    }

    public static void e(String msg, Throwable e) {
        if (log_tag == null)
            return; // no log
        if (!TextUtils.isEmpty(msg))
            Log.e(log_tag, msg, e);
    }

}
