/*
 * Wraps framework calls that exist only on newer Android versions, so callers can guard each call
 * with an SDK check and keep it out of code that runs on older versions. Every method simply
 * forwards its arguments to the matching framework method.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.O)
public final class MyServiceApiHelper {

    private MyServiceApiHelper() {
    }

    public static NotificationChannel newChannel(
            String id,
            CharSequence name,
            int importance
    ) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Needs API 26. The service started this way must call startForeground shortly afterwards,
     * which MyService does in onStartCommand.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ComponentName startForegroundService(
            DeviceOpenActivity service_caller,
            Intent intent
    ) {
        return service_caller.startForegroundService(intent);
    }

    /**
     * The registerReceiver overload that takes flags exists only from API 26.
     */
    public static Intent registerReceiver(
            MainActivity service_caller,
            BroadcastReceiver broadcastReceiver,
            IntentFilter filter,
            int flags
    ) {
        return service_caller.registerReceiver(broadcastReceiver, filter, flags);
    }


    public static Intent registerReceiver(
            DeviceOpenActivity service_caller,
            BroadcastReceiver broadcastReceiver,
            IntentFilter filter,
            int flags
    ) {
        return service_caller.registerReceiver(broadcastReceiver, filter, flags);
    }

    /**
     * The overload of startForeground that takes a foreground service type exists only from API
     * 29. The type passed here must be declared for the service in the manifest.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void startForegroundWithType(
            MyService service,
            int id,
            Notification notification,
            int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);

    }
}
