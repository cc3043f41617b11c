/*
 * Formats a string resource with the given arguments; returns an empty string until res is
 * assigned.
 */
package eu.pribetec.rtl_sdr_ais_driver.tools;

import android.content.res.Resources;

public class StrRes {
    public static Resources res;

    public static String get(int resId, Object ...args) {
        if (res == null)
            return "";
        return String.format(res.getString(resId), args);
    }
}
