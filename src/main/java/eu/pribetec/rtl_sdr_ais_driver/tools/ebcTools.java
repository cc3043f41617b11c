/*
 * Static helpers for diagnostics: a package and version description, the display rotation as text,
 * and the current local time as formatted strings.
 */
package eu.pribetec.rtl_sdr_ais_driver.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ebcTools {

    public static String getVersionInfo(Context ct) {
        String version = "???";
        String versionName = "???";
        String packageName;
        // If the package lookup fails, the method returns "???" instead of throwing.
        try {
            PackageInfo packageInfo = ct.getPackageManager()
                    .getPackageInfo(ct.getPackageName(), 0);
            versionName = packageInfo.versionName;
            version = packageInfo.versionCode + "";
            packageName = packageInfo.packageName;
            // E.g. versionName 1.2 and versionCode 12 give "pkg Version= 1.2 VersionCode= 12".
            version = packageName + " " + "Version= " + versionName + " " + "VersionCode= " + version;

        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static String getRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Rotation codes 0 to 2 map to their own labels; 3 and any other value fall to the
        // default.
        int rotation = wm.getDefaultDisplay().getOrientation();
        switch (rotation) {
            case 0:
                return "portrait";
            case 1:
                return "landscape";
            case 2:
                return "reverse portrait";
            default:
                return "reverse landscape";
        }
    }

    public static String getTimeStr() {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        return new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());
    }

    public static String getTimeStrShort() {
        return new SimpleDateFormat("mm:ss").format(Calendar.getInstance().getTime());
    }

}
