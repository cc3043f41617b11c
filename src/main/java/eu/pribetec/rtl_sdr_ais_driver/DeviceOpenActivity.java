/*
 * Launched with a data URI that carries driver arguments and an extra naming the start action,
 * this activity connects that request to MyService and then finishes itself. For start and
 * PPM-search actions it needs a valid ConfigDriver and an RTL-SDR dongle. The dongle comes from
 * the launching intent, or is found by matching attached USB devices against the vendor/product
 * ids in the device_filter XML. If there are several, the user picks one from a dialog. USB
 * permission is requested through a broadcast round trip whose receiver and PendingIntent are set
 * up in onCreate, so that setup must run before onStart's search. Once the dongle is open, its
 * file descriptor and path are put into the config, and the service is started and bound. Stop and
 * status actions skip the USB path and only bind the service. Every failure broadcasts a stop
 * message and finishes with RESULT_CANCELED; a successful bind finishes with RESULT_OK.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.Xml;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import eu.pribetec.rtl_sdr_ais_driver.core.ConfigDriver;
import eu.pribetec.rtl_sdr_ais_driver.tools.BroadcastMessenger;
import eu.pribetec.rtl_sdr_ais_driver.tools.LogRtlAis;
import eu.pribetec.rtl_sdr_ais_driver.tools.Logger;
import eu.pribetec.rtl_sdr_ais_driver.tools.MyGlobal;
import eu.pribetec.rtl_sdr_ais_driver.tools.StrRes;
import eu.pribetec.rtl_sdr_ais_driver.tools.ebcTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

public class DeviceOpenActivity extends FragmentActivity  {
    /**
     * Set from the binder in onServiceConnected and cleared in onStop.
     */
    private MyService mService = null;
    private BroadcastMessenger mBroadcastMessenger = new BroadcastMessenger();
    /**
     * Becomes true only in onServiceConnected, so onStop unbinds only after a connection was
     * actually made.
     */
    private boolean mBound = false;
    /**
     * Holds the data URI with the app's scheme and "://" removed; this is the text handed to
     * config.fromArgsString.
     */
    private String mArguments = "";
    //Intent that called this activity
    private static Intent mIntent;
    /**
     * One of the MyGlobal START_ACTION values; it chooses the path in onStart, onStop and
     * onServiceConnected.
     */
    private int mStartAction = 0;
    /**
     * Filled first from the arguments and later with the dongle's fd and usbfs path, then passed
     * whole to the service.
     */
    private final ConfigDriver config = new ConfigDriver();

    // we keep the connection for the caller
    private static UsbDeviceConnection mUsbDeviceConnection;
    /**
     * Created only for start actions 0 and 3, and passed to requestPermission in openUSBDongle.
     */
    private static PendingIntent mPermissionIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress);

        Logger.i("DeviceOpenActivity-->onCreate()");
        //init static instance of resources
        StrRes.res = getResources();


        // -------------------
        // get filters
        // --------------------
        mArguments = getIntent().getData().toString().replace(this.getString(R.string.intent_filter_schema) + "://", "");
        // If the caller sent no start action, it defaults to START_ACTION_START and the USB path
        // is taken.
        mStartAction = getIntent().getIntExtra(MyGlobal.EXTRA_START_ACTION, MyGlobal.START_ACTION_START);
        Logger.d("ARGUMNETS= " + mArguments + " StartAction= " + mStartAction);
        // Kept so that search_device can read a UsbDevice the launching intent may already carry.
        mIntent = getIntent();

        // ----------------
        // init LOG file
        // -----------------
        LogRtlAis.appendLine("------------------");
        LogRtlAis.appendLine(ebcTools.getTimeStr() + " " + ebcTools.getVersionInfo(this));

        // Only actions 0 and 3 open the dongle, so only they set up the permission round trip.
        // onStop unregisters the receiver for every action except 1 and 2, and onStopUSB swallows
        // the error when it was never registered.
        if ((mStartAction == MyGlobal.START_ACTION_START) || (mStartAction == MyGlobal.START_ACTION_SEARCHPPM)) {
            try {
                // ------------------------------------
                // get the permission for the USB dongle
                //------------------------------------
                int mutableFlag = 0;
                // From Android 12 a PendingIntent must declare its mutability; a mutable one lets
                // the system add the device and permission-granted extras that mUsbReceiver reads.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    mutableFlag=PendingIntent.FLAG_MUTABLE;
                Intent usbPermissionIntent = new Intent(MyGlobal.ACTION_USB_PERMISSION);
                // Makes the permission broadcast explicit, so only this package's receivers get
                // it.
                usbPermissionIntent.setPackage(getPackageName());
                mPermissionIntent = PendingIntent.getBroadcast(this, 0, usbPermissionIntent, mutableFlag);
                IntentFilter filter = new IntentFilter(MyGlobal.ACTION_USB_PERMISSION);
                // From API 33 a runtime receiver must state whether it is exported; NOT_EXPORTED
                // keeps other apps from sending it this action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)//Android SDK >= 33
                    registerReceiver(mUsbReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
                else
                {
                    registerReceiver(mUsbReceiver, filter);
                }
            } catch (Exception e) {
                Logger.e("DeviceOpenActivity-->onCreate() START_ACTION_START",e);
                LogRtlAis.appendLine(Objects.requireNonNull(e.getMessage()));
                finishWithError(new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_ERROR_PERMISSION_DENIED));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.i("DeviceOpenActivity-->onStart()");
        // Any exception thrown on the start path is turned into an error broadcast plus a
        // cancelled finish, instead of crashing the activity.
        try {
            doDeviceOpenActivityonStart();
        } catch (Exception e) {
            Logger.e(e.getMessage());
            finishWithError(e);
        }
        Logger.i("DeviceOpenActivity-->onStart() ENDS");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i("DeviceOpenActivity-->onDestroy()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.i("DeviceOpenActivity-->onStop()");
        // Drops the permission receiver before the service is unbound.
        doDeviceOpenActivityonStop();

        if (mBound) {
            mService = null;
            if (mConnection != null) {
                try {
                    // Errors from unbinding are only logged, so onStop always completes.
                    unbindService(mConnection);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }
        }
    }

    /**
     * For start and PPM search, the arguments must be non-empty, must parse (fromArgsString
     * returns nonzero) and must pass validate(). The && chain stops at the first check that fails,
     * so validate only runs on a parsed config. Any failure finishes with JAVA_DO_ARGS_EMPTYWRONG
     * and no USB device is touched.
     */
    private void doDeviceOpenActivityonStart() {
        // stop and status requests only need the service
        if ((mStartAction == MyGlobal.START_ACTION_STOP) || (mStartAction == MyGlobal.START_ACTION_STATUS)) {
            startMyService();
            return;
        }
        //start with automatic search of USB dongle
        // --------------------------------------
        // check the arguments
        // --------------------------------------
        if (mArguments != null && !mArguments.isEmpty() &&
                (config.fromArgsString(mArguments) != 0) && config.validate()) {
            onStartUSB();
        } else {
            LogRtlAis.appendLine("Start parameters for drivers are empty or wrong");
            Logger.d(this.getClass(), "DeviceOpenActivity:Start parameters for drivers are empty or wrong");
            finishWithError(new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_ARGS_EMPTYWRONG));
        }
    }

    /**
     * Mirrors the start-side split: only actions that may have registered mUsbReceiver try to
     * unregister it.
     */
    private void doDeviceOpenActivityonStop() {
        if ((mStartAction != MyGlobal.START_ACTION_STOP) && (mStartAction != MyGlobal.START_ACTION_STATUS)) {
            onStopUSB();
        }
    }

    private void onStartUSB() {
        Logger.i("DeviceOpenActivity-->onStartUSB");
        Connect2USBDongle();

    }

    private void onStopUSB() {
        Logger.i("DeviceOpenActivity-->onStopUSB");
        try {
            // unregisterReceiver throws when the receiver was never registered; the Throwable
            // catch keeps that from reaching the lifecycle.
            unregisterReceiver(mUsbReceiver);
        } catch (Throwable e) {
            Logger.e(e.getMessage());
        }
    }
    /**
     * Walks the device_filter XML resource. For each usb-device tag it reads vendor-id and
     * product-id as hex and stores them as decimal in a key of the form "v<vendor>p<product>". For
     * example, vendor-id "1a" and product-id "2b" give "v26p43". If parsing fails, whatever was
     * collected so far is returned.
     */
    private HashSet<String> getAllowedUSBDeviceData() {
        HashSet<String> list = new HashSet<>();
        try {
            XmlResourceParser xml = getResources().getXml(R.xml.device_filter);
            // Steps past the start-of-document event before the loop checks event types.
            xml.next();
            // iterate over all devices
            while (xml.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if ((xml.getEventType() == XmlResourceParser.START_TAG) && xml.getName().equals("usb-device")) {
                    Integer vendorId = 0;
                    Integer productId = 0;
                    AttributeSet attributes = Xml.asAttributeSet(xml);
                    try {
                        // When an attribute is missing or not hex, the exception is ignored and
                        // the value parsed so far stays, with 0 for the rest. A bad vendor-id, for
                        // instance, still adds "v0p0".
                        vendorId = Integer.valueOf(attributes.getAttributeValue(null, "vendor-id"),16);
                        productId = Integer.valueOf(attributes.getAttributeValue(null, "product-id"),16);
                    } catch (Exception ignored) {
                    }
                    list.add("v" + vendorId + "p" + productId);
                }
                xml.next();
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * A UsbDevice in the launching intent is returned on its own without checking the filter.
     * Otherwise every attached device whose vendor/product key is in the filter set is returned.
     * The result is null when no USB device is attached at all, and an empty list when none match
     * or an exception occurs; Connect2USBDongle treats both as no device.
     */
    private ArrayList<UsbDevice> search_device() {
        ArrayList<UsbDevice> foundDevices = new ArrayList<>();
        Logger.i("DeviceOpenActivity: searchDevice start");
        try {
            UsbManager mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
            UsbDevice deviceFilter = mIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            // Filter set - don't need to search, the given device is approved
            if (deviceFilter != null ) {
                Logger.i("DeviceOpenActivity: searchDevice don not need to search");
                foundDevices.add(deviceFilter);
                return foundDevices;
            }
            Logger.i("DeviceOpenActivity: searchDevice device == null");
            // filter not set - search for device in the manifest that has been plugged in
            HashSet<String> fallback_list = getAllowedUSBDeviceData();
            HashMap<String, UsbDevice> usbDeviceList = mUsbManager.getDeviceList();

            if (usbDeviceList.isEmpty())
                return null;
            Iterator<String> deviceIterator = usbDeviceList.keySet().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = usbDeviceList.get(deviceIterator.next());

                // Builds the key in the same decimal "v..p.." format as getAllowedUSBDeviceData,
                // so a filter entry written in hex matches the device's numeric ids.
                if (fallback_list.contains("v" + device.getVendorId() + "p" + device.getProductId())) {
                    foundDevices.add(device);
                }
            }
            Logger.i("DeviceOpenActivity: searchDevice END1");
            return foundDevices;
        } catch (Exception e) {
            Logger.e("search_device",e);
            Logger.i("DeviceOpenActivity: searchDevice END");
            return foundDevices;
        }
    }

    /**
     * Always returns -1; the choice arrives later, asynchronously, when onClick passes the tapped
     * device to openUSBDongle. The items are the devices' usbfs names in list order, so the tapped
     * index maps straight back into foundDevices. Cancelling the dialog finishes with
     * JAVA_DO_ERROR_NO_DEVICE_FOUND.
     */
    private int USBDongleSelectionDialog(ArrayList<UsbDevice> foundDevices) {
        if (foundDevices.isEmpty())
            return -1;
        // setup selection dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alert.setTitle(R.string.USBDongleSelectionDialogTitel);
        // add found devices
        CharSequence[] dialog_list = new CharSequence[foundDevices.size()];
        for (int i = 0; i < foundDevices.size(); i++) {
            dialog_list[i] = foundDevices.get(i).getDeviceName();
        }
        alert.setItems(dialog_list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Ignores button codes or indexes that fall outside the list.
                if ((which < 0) || (which >= foundDevices.size())) {
                    return;
                }
                openUSBDongle(foundDevices.get(which));
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finishWithError(new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_ERROR_NO_DEVICE_FOUND));
            }
        });
        alert.show();
        return -1;
    }

    // --------------------------------------------------
    private void Connect2USBDongle()  {
        // Decides between failing, asking the user, or opening the only candidate. Exceptions from
        // the search or the open are reported as JAVA_EXCEPTION with their message.
        try {
            ArrayList<UsbDevice>  foundDevices = new ArrayList<>();
            Logger.i("DeviceOpenActivity: Connect2USBDongle");
            // -------------------------------------
            // try to find a USB dongle device
            // -------------------------------------
            foundDevices = search_device();
            // ----------------
            // check if a device has been found
            // ----------------
            if (foundDevices == null || foundDevices.isEmpty() || foundDevices.get(0).getVendorId() == 0) {
                // A first device whose vendor id is 0 also counts as no device found; only then is
                // that id logged, and only when the list has entries.
                Logger.i("DeviceOpenActivity: Connect2USBDongle return");
                if ((foundDevices != null)&& !foundDevices.isEmpty())
                {
                    Logger.i("DeviceOpenActivity: GetVendorId() = " + foundDevices.get(0).getVendorId());
                }
                finishWithError(new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_ERROR_NO_DEVICE_FOUND));
                return;
            }
            // ----------------
            // more than one device
            // -----------------
            if (foundDevices.size() > 1) {
                // show devices
                USBDongleSelectionDialog(foundDevices);

                // works: USBDongleSelectionDialog ruft openUSBDongle mit selektiertem UsbDevice

            } else {
                // With exactly one candidate, the dongle is opened directly without a dialog.
                Logger.i("DeviceOpenActivity: USBDEVICE GetVendorId() = " + foundDevices.get(0).getVendorId());

                // open USB dongle
                openUSBDongle(foundDevices.get(0));
            }

        } catch (Exception e) {
            // -----------
            // might come from open usb device
            // -----------------
            Logger.e("DeviceOpenActivity: Exception",e);
            finishWithError(new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_EXCEPTION, e.getMessage()));
        }
    }

    /**
     * Runs twice when permission is missing. The first call asks UsbManager for permission, using
     * mPermissionIntent from onCreate, and returns. mUsbReceiver calls it again once the user has
     * granted permission. Only a successful open reaches startMyService; a null device falls
     * through to the permission-denied error.
     */
    private void openUSBDongle(UsbDevice usbDevice) {

        UsbManager mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        Logger.d("DeviceOpenActivity: openUSBDongle");
        if (usbDevice != null && !mUsbManager.hasPermission(usbDevice)) {
            Logger.d("DeviceOpenActivity OpenDevice: No permission for device, requesting!");
            mUsbManager.requestPermission(usbDevice, mPermissionIntent);
            return;
        }
        if (usbDevice != null && mUsbManager.hasPermission(usbDevice)) {
            try {

                // openDevice returns null when the device can't be opened; that case finishes with
                // JAVA_DO_ERROR_DEVICE_OPEN.
                mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);
                // ----------
                // die seite hier in der activity connectet
                // ------------
                if (mUsbDeviceConnection == null) {
                    // permission problem
                    Logger.d("DeviceOpenActivity: openUSBDongle:2nd try-> mUsbDeviceConnection == null");
                    finishWithError(new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_ERROR_DEVICE_OPEN));
                    return;
                }
                // ---------
                // add fiile descriptor to args
                // ----------
                config.fd = mUsbDeviceConnection.getFileDescriptor();
                config.usbfs_path = usbDevice.getDeviceName();

            } catch (Exception e) {
                // -----------
                // might come from open usb device
                // -----------------
                finishWithError(new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_EXCEPTION, e.getMessage()));
                return;
            }
            startMyService();
        } else
            finishWithError(new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_ERROR_PERMISSION_DENIED));
    }

    /**
     * Starts the service (as a foreground service from Android O onward) and binds it with
     * BIND_AUTO_CREATE. The result arrives in mConnection, which sends the request for
     * mStartAction.
     */
    private void startMyService () {
        try {
            Logger.i("DeviceOpenActivity:startMyService()");
            Intent startServiceIntent = new Intent(this, MyService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(startServiceIntent);
            } else {
                this.startService(startServiceIntent);
            }

            this.bindService(startServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    /**
     * Broadcasts a start/stop message flagged false with the exception, then ends the activity as
     * cancelled.
     */
    private void finishWithError(Exception e) {
        mBroadcastMessenger.send_StartStop(this, false, e);
        finishDeviceOpenActivityWithError();
    }

    private void finishDeviceOpenActivityWithError() {
        Logger.i("DeviceOpenActivity: finishDeviceOpenActivityWithError");
        // finish myself
        Intent returnIntent = new Intent();
        // When this activity is embedded in a parent, the result is set on the parent instead.
        if (this.getParent() == null)
            this.setResult(RESULT_CANCELED, returnIntent);
        else
            this.getParent().setResult(RESULT_CANCELED, returnIntent);
        this.finish();
    }

    private void finishDeviceOpenActivityWithSuccess() {
        Logger.i("DeviceOpenActivity: finishDeviceOpenActivityWithSuccess ");
        // finish myself
        Intent returnIntent = new Intent();
        if (this.getParent() == null)
            this.setResult(RESULT_OK, returnIntent);
        else
            this.getParent().setResult(RESULT_OK, returnIntent);
        this.finish();
    }

    /**
     * START sends request_start with the config and the open connection. SEARCHPPM sends
     * request_start and then request_search_ppm. STOP and STATUS each send one request. After that
     * the activity is marked bound and finishes with RESULT_OK, and onStop then unbinds it.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            MyService.LocalBinder binder = (MyService.LocalBinder) service;
            mService = binder.getService();

            if((mStartAction == MyGlobal.START_ACTION_START) || (mStartAction == MyGlobal.START_ACTION_SEARCHPPM)) {
                // start the service here
                mService.request_start(config, mUsbDeviceConnection);
            }
            if(mStartAction == MyGlobal.START_ACTION_SEARCHPPM) {
                // start the PPM search
                mService.request_search_ppm();
            }
            if (mStartAction == MyGlobal.START_ACTION_STOP) {
                mService.request_stop_driver();
            }
            if (mStartAction == MyGlobal.START_ACTION_STATUS) {
                mService.request_status();
            }

            mBound = true;
            finishDeviceOpenActivityWithSuccess();
        }

        // Losing the service connection is reported as JAVA_DO_SERVICE_DISCONNECTED, and the
        // activity finishes as cancelled.
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            RTLSDRAIS_Exception e = new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_SERVICE_DISCONNECTED);
            try {
                finishWithError(e);
            } catch (Exception exception) {
                Logger.e(exception.getMessage());
            }
        }
    };
    // ------------
    // BroadcastReceiver for the answer to the USB permission request
    // ---------------------------------------------------------------------------
    public final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        // Handles only the permission action. If permission was granted and the device is present,
        // openUSBDongle runs again, now past its permission check. A grant without a device and a
        // refusal each finish with their own error code and a log line.
        public void onReceive(Context context, Intent intent) {
            Logger.i("DeviceOpenActivity:BroadcastReceiver onReceive");
            String action = intent.getAction();
            if (MyGlobal.ACTION_USB_PERMISSION.equals(action)) {
                // Serializes handling on the receiver object itself.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            Logger.i("DeviceOpenActivity: BroadcastReceiver --> openUSBDongle");
                            openUSBDongle(usbDevice);
                        }
                        else // Permission problem
                        {
                            finishWithError(new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_ERROR_PERMISSION_DENIED_LOST));
                            LogRtlAis.appendLine("Android OS granted permissions but device was lost (due to a bug?).");
                            Logger.i("Android OS granted permissions but device was lost (due to a bug?).");
                        }
                    } else // Permission problem
                    {
                        finishWithError(new RTLSDRAIS_Exception(RTLSDRAIS_Exception.JAVA_DO_ERROR_PERMISSION_DENIED));
                        LogRtlAis.appendLine("Android OS refused giving permissions.");
                        Logger.i("Android OS refused giving permissions.");
                    }
                }
            }
        }
    };
}
