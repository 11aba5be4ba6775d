/*
 * Watches Bluetooth and GPS state for one activity, keeps a shared static handle, and runs BLE
 * scans that fill a map of discovered devices and report them to a CentralDelegate. The
 * no-argument constructor takes Unity's current activity and sets up the adapter, the Bluetooth
 * state receiver and the permission request. It then stores itself as the handle and subscribes to
 * the activity's lifecycle, so that resume attempts a scan and start/stop pair the
 * location-provider receiver. Scan starts stop any running scan, then pick the Lollipop LeScanner
 * path or the legacy LeScan path by API level; matching results reach didDiscoverDevice, and
 * connect builds Peripherals only for ids found there. One blocking dialog, shared by the
 * receivers, resume and the scan path, is shown and dismissed on the UI thread.
 */
package com.ixnoro.libbluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ixnoro.libbluetooth.utils.DialogAlpha;
import com.ixnoro.libbluetooth.utils.Helpers;
import com.ixnoro.libbluetooth.utils.LocationProviderChangedReceiver;
import com.ixnoro.libbluetooth.utils.Task;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

/**
 * @class Centra
 * Keeps a single handle to the Bluetooth central.
 * Usage Scenarios:
 * ----------------
 * 1) Instantiated from any activity just to get a Handle to central.
 * 2) Instantiated without an activity (from the main activity); this registers this particular instance as the handle
 *    and hooks it into the activity's life cycle.
 *
 * Life cycle based functionality:
 *  - On start the location provider change receiver is registered, on stop it is unregistered;
 *    on destroy the Bluetooth state receiver is unregistered.
 *  - On resume a scan is started when bluetooth and gps are both on.
 *  - Bluetooth on and off are followed through a broadcast receiver; a dialog asks the user to turn
 *    bluetooth and location on when either is off.
 */
public class Centra implements LifecycleObserver {
    private static final String TAG = "Centra";

    //handle given to this central
    private volatile static Centra mCentra;

    // time elapse check for registered broad cast listeners
    private static final int TIME_ELAPSE_BLU_CHECK = 600; // in milliseconds

    /**
     * Set in initialization from BluetoothManager. It stays null when initialization throws, and
     * isBluetoothNotReady then reports not ready.
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Only one of the two callbacks is used, chosen by API level. _stopScanningPeripherals nulls
     * the one in use, so a second stop does not pass a stale callback to the platform.
     */
    ScanCallback scanCallBack_Lollipop;
    BluetoothAdapter.LeScanCallback scanCallBack_Old;
    /**
     * Fetched again from the adapter at every Lollipop scan start, and reused by
     * _stopScanningPeripherals to stop that same scan.
     */
    BluetoothLeScanner BE;

    /**
     * Every use checks for null, so state and discovery events are dropped or only logged until it
     * is assigned.
     */
    CentralDelegate delegate;

    /**
     * Needed by nearly every method: receiver registration, dialogs, permission requests, settings
     * intents and the main looper all go through it.
     */
    protected Activity activity;

    // ----------
    boolean isScanning = false;

    /**
     * An empty string accepts every scan result. Any other value is compared with the device's
     * hardware address (getAddress), so only that one device is reported.
     */
    String scanningUUID = "";

    // ------------- for receiving the bluetooth off and on notification. -----------//
    @SuppressLint("NewApi")
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // The state is read from mBluetoothAdapter rather than from the intent's extras, so it
        // reflects the adapter at the moment the broadcast is handled.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                        if (delegate != null) {
                            delegate.onBluetoothOff();
                        }
                        // Set before the delayed check is posted. If TURNING_ON or ON arrives
                        // within TIME_ELAPSE_BLU_CHECK (600 ms), the flag is cleared and the
                        // posted runnable skips the dialog. A quick off-then-on toggle therefore
                        // never shows it.
                        shouldShowDialog = true;
                        if (activity != null) {
                            // Posted on the activity's main looper. When there is no activity, no
                            // dialog check is scheduled at all, although the delegate was still
                            // told.
                            new android.os.Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // show the dialog only if bluetooth has not been turned on meanwhile
                                    if (shouldShowDialog) {
                                        showBluLocDialog();
                                    }
                                }
                            }, TIME_ELAPSE_BLU_CHECK);
                        }

                    } else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                        // A transition in progress cancels any pending dialog; the dialog is
                        // decided again when the adapter settles in OFF.
                        shouldShowDialog = false;
                    } else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                        shouldShowDialog = false;
                    } else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                        if (delegate != null) {
                            delegate.onBluetoothOn();
                        }
                        // the dialog is only dismissed when gps is on as well
                        shouldShowDialog = false;
                        // Bluetooth alone is not enough. With GPS still off, the dialog stays up
                        // so the user is still asked for location.
                        if (isGpsLocationEnabled()) {
                            dismissBluLocDialog();
                            // changeOccuredStartAScan checks both states again and scans only
                            // while no peripherals are held.
                            changeOccuredStartAScan();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception raised while handling the broadcast is logged here and not
                // rethrown.
                Log.e(TAG, "Error in mReceiver : " + e);
            }
        }

    };

    /**
     * Static, so it is shared by every Centra instance. A state change seen by one instance's
     * receiver also decides whether another instance's pending check shows the dialog.
     */
    private static volatile boolean shouldShowDialog;

    /**
     * Peripherals created through connect, keyed by id. While it holds any entry,
     * changeOccuredStartAScan does not start automatic scans.
     */
    protected HashMap<String, Peripheral> peripherals;

    /**
     * Filled by didDiscoverDevice and keyed by address. connect accepts only ids present here, and
     * this class never removes entries.
     */
    protected HashMap<String, BluetoothDevice> availableDevices;

    /**
     * Registered on ON_START and unregistered on ON_STOP. Its three tasks, in order, do the
     * following: request the location permission; show the Bluetooth/location dialog; and, when
     * Bluetooth is on, dismiss the dialog and try a scan. LocationProviderChangedReceiver decides
     * which provider change runs which task.
     */
    LocationProviderChangedReceiver locationProviderChangedReceiver = new LocationProviderChangedReceiver(new Task() {
        @Override
        public void execTask(@Nullable Object data) {
            if (activity != null) {
                Helpers.requestLocationPermission(activity);
            }
        }
    }, new Task() {
        @Override
        public void execTask(@Nullable Object data) {
            showBluLocDialog();
        }
    }, new Task() {
        @Override
        public void execTask(@Nullable Object data) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                // start scanning or update the peripherals
                dismissBluLocDialog();
                // The same path the Bluetooth receiver takes once both radios are on.
                changeOccuredStartAScan();

            }
        }
    });

    private static final int REQ_CODE = 9;
    /**
     * Static lock set by protocol_BluetoothEnableRequest, so repeated requests are ignored until
     * disengageBluetoothLock clears it.
     */
    public static boolean BLUE_PERM_DIALOG_OPEN;

    /**
     * The order matters: the activity and both maps must exist before initialization registers the
     * receiver, and the handle is published only after that setup.
     */
    public Centra() {

        this.activity = UnityPlayer.currentActivity;
        this.peripherals = new HashMap<String, Peripheral>();
        this.availableDevices = new HashMap<String, BluetoothDevice>();
        initialization();

        // The last instance built with this constructor becomes the handle. Being volatile makes
        // the assignment visible to other threads calling getAHandleToCentra.
        Centra.mCentra = this;

        hookToTheActivitiesLifeCycle();

    }

    /**
     * A null argument falls back to Unity's current activity. This instance is not hooked to the
     * lifecycle, so it never registers the location-provider receiver, never scans on resume, and
     * never unregisters its own state receiver through onDestroy.
     */
    public Centra(Activity context) {

        if (context == null) {
            this.activity = UnityPlayer.currentActivity;
        } else {
            this.activity = context;
        }
        this.peripherals = new HashMap<String, Peripheral>();
        this.availableDevices = new HashMap<String, BluetoothDevice>();
        initialization();

        // Instantiating centra from the context anywhere but within the unity's activity, shouldn't be a handle
    }

    // ----------------------------------------------------------------------------
    // ------------------------- Centra class holder helper -----------------------
    // ----------------------------------------------------------------------------
    public static Centra getAHandleToCentra() {
        // Returns null until the no-argument constructor has run at least once.
        return Centra.mCentra;
    }

    // ----------------------------------------------------------------------------
    // ---------------------- Life cycle listening and scheduling -----------------
    // ----------------------------------------------------------------------------

    private void hookToTheActivitiesLifeCycle() {


        // The cast fails when the activity is not a LifecycleOwner, and a null activity fails as
        // well. Either error is logged, leaving the instance without lifecycle callbacks.
        try {
            ((LifecycleOwner) activity).getLifecycle().addObserver(this);
        } catch (Exception e) {
            Log.e(TAG, "hookToTheActivitiesLifeCycle: ", e);
        }
    }

    /**
     * The dialog is dismissed only when both GPS and Bluetooth are on. The scan attempt is made
     * regardless, because changeOccuredStartAScan applies its own checks.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        try {
            if (isGpsLocationEnabled() && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                dismissBluLocDialog();
            }

            changeOccuredStartAScan();

        } catch (Exception e) {
            Log.e(TAG, "onResume: ", e);
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        // Paired with onStop, so location-provider changes are only observed while the activity is
        // started.
        registerTheLocationProviderChangeReceiver();
    }

    /**
     * Runs on ON_STOP, pairing with the registration done in onStart.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that exception is caught below.
            deRegisterTheLocationProviderChangeReceiver();
        } catch (Exception e) {
            Log.e(TAG, "onStop: ", e);
        }
    }

    /**
     * Unregisters the Bluetooth state receiver that initialization registered.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        try {
            // Removes only this instance's state receiver; receivers registered by other instances
            // are untouched.
            activity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy: ", e);
        }
    }

    // ----------------------------------------------------------------------------
    // --------------------------------- Dialog related ---------------------------
    // ----------------------------------------------------------------------------

    private void initializeBluLocDialog() {

        // Built lazily the first time the dialog is needed and cached in mDialogAlpha, which show
        // and dismiss share. Cancelling is disabled, so the dialog closes only through its button
        // or a dismiss from code.
        try {
            if (mDialogAlpha == null) {

                DialogAlpha.Configuration dialog_configuration = new DialogAlpha.Configuration.Builder()
                        .setBody(activity.getString(R.string.blu_loc_not)).setCancellable(false)
                        .setPositiveBtnAction(activity.getString(R.string.blu_loc_not_positive_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                                if (activity != null) {

                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The two checks are independent. When both are off,
                                            // the Bluetooth enable attempt and the location
                                            // settings screen are both started; the dialog then
                                            // closes either way and comes back only through a
                                            // later show call.
                                            if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                                // request for bluetooth to be enabled.
                                                protocol_BluetoothEnableRequest();
                                            }

                                            if (!isGpsLocationEnabled()) {
                                                // request for gps to be enabled.
                                                openSettingsGps();
                                            }
                                            // dismiss the dialog
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }).build(activity);

                mDialogAlpha = new DialogAlpha(null);
                mDialogAlpha.addConfig(0, dialog_configuration);
            }

        } catch (Exception e) {
            Log.e(TAG, "initializeBluLocDialog: ", e);
        }
    }

    /**
     * synchronized guards only the posting. Building and showing happen later on the UI thread, so
     * the method returns before the dialog appears, and it does nothing without an activity.
     */
    protected synchronized void showBluLocDialog() {

        try {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDialogAlpha == null) {
                            initializeBluLocDialog();
                        }
                        mDialogAlpha.show();
                    }
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "showBluLocDialog: ", e);
        }
    }

    /**
     * Does nothing if the dialog was never built.
     */
    protected void dismissBluLocDialog() {
        try {
            if (activity != null) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mDialogAlpha != null) {
                            mDialogAlpha.dismissDialog();
                        }
                    }
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "hideBluLocDialog: ", e);
        }
    }

    // ----------------------------------------------------------------------------
    // --------------------------------- Initialization ---------------------------
    // ----------------------------------------------------------------------------

    void initialization() {
        try {
            // The adapter is fetched before the receiver is registered and before
            // isBluetoothNotReady runs, because both read it. If this line throws (for example
            // with no activity), the receiver is never registered.
            mBluetoothAdapter = ((BluetoothManager) activity.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // This receiver is registered on every construction, including by the Activity
            // constructor; the handle's is unregistered when the activity is destroyed.
            activity.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            if (isBluetoothNotReady()) {
                // bluetooth and location are asked for in a single dialog
                showBluLocDialog();
            }

            // The runtime location permission is requested only above KitKat.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                if (!Helpers.hasLocationPermissions(activity)) {
                    Helpers.requestLocationPermission(activity);
                }
            }


        } catch (Exception exception) {
            // The exception itself is not logged, only the fact that initialization failed.
            Log.e(TAG, "Error in initialization");
        }
    }

    /**
     * Lets the next protocol_BluetoothEnableRequest call proceed. It is also called after a
     * successful enable() request.
     */
    public static void disengageBluetoothLock() {
        BLUE_PERM_DIALOG_OPEN = false;
    }

    /**
     * Reports only the GPS provider, so a device with only network location on counts as off. It
     * returns false on any failure, including a missing activity or LocationManager.
     */
    private boolean isGpsLocationEnabled() {

        boolean status = false;
        try {

            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            try {
                status = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                Log.e(TAG, "protocol_LocationEnableRequest: error in is gps enabled  : ", e);
            }

        } catch (Exception e) {
            Log.e(TAG, "isGpsLocationEnabled: ", e);
        }
        Log.e(TAG, "isGpsLocationEnabled: gps status: "+status);

        return status;
    }

    /**
     * Opens the system location settings. FLAG_ACTIVITY_NO_HISTORY keeps that screen out of the
     * back stack once the user leaves it.
     */
    synchronized void openSettingsGps() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "protocol_LocationEnableRequest: error taking the user to the settings page", e);
        }
    }

    /**
     * With BLUETOOTH_ADMIN granted, Bluetooth is switched on directly through
     * BluetoothAdapter.enable, without a system prompt. The result then arrives through mReceiver.
     * If the permission is missing or enable throws, the lock stays set and later calls do nothing
     * until disengageBluetoothLock runs.
     */
    synchronized void protocol_BluetoothEnableRequest() {

        if (!BLUE_PERM_DIALOG_OPEN) {
            Log.d("ResultActivity", "protocol_BluetoothEnableRequest: ");
            BLUE_PERM_DIALOG_OPEN = true;

            boolean hasAdminPermission = false;

            try {
                hasAdminPermission = (ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_ADMIN") == PackageManager.PERMISSION_GRANTED);
            } catch (Exception e) {
                Log.e(TAG, "protocol_BluetoothEnableRequest: couldn't check the perm from the package manager", e);
            }
            if (hasAdminPermission) {
                try {
                    BluetoothAdapter.getDefaultAdapter().enable();
                    disengageBluetoothLock();
                } catch (Exception e) {
                    Log.e(TAG, "protocol_BluetoothEnableRequest: error turning the bluetooth manually on: ", e);
                }
            }
        }
    }

    /**
     * True when there is no adapter or the adapter is disabled.
     */
    boolean isBluetoothNotReady() {
        return mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled();
    }

    /**
     * Clears the address filter first, so every device is reported. When not ready, it returns
     * false and leaves isScanning as it was. A true result means a start was attempted:
     * _startScanPeripherals may instead show the dialog or request permission, and isScanning is
     * set either way.
     */
    public synchronized boolean startScanPeripherals() {
        scanningUUID = "";

        if (!isBluetoothNotReady()) {
            if (isScanning) {
                // Stops the previous callback before a new one replaces it, so two scans are never
                // left running.
                _stopScanningPeripherals();
            }
            Util.TRACE("Scanning peripherals...");

            // this is the function where the implemenetation occurs for lollipop or manual implementation
            _startScanPeripherals();

            isScanning = true;
            return true;
        }
        return false;


    }

    /**
     * The filter is stored before the readiness check, so it stays set even when this returns
     * false and applies to the next scan start.
     */
    public synchronized boolean startScanPeripheral(String UUID) {
        scanningUUID = UUID;

        if (!isBluetoothNotReady()) {
            if (isScanning) {
                _stopScanningPeripherals();
            }
            Util.TRACE("Scanning peripheral " + UUID + " ...");

            // this is the function where the implemenetation occurs for lollipop or manual implementation
            _startScanPeripherals();

            isScanning = true;
            return true;
        }
        return false;
    }

    /**
     * isScanning is cleared even when Bluetooth is not ready, because a stop cannot be sent to a
     * disabled adapter.
     */
    public synchronized void stopScanningPeripherals() {
        if (isScanning && !isBluetoothNotReady()) {
            Util.TRACE("stop scanner");
            _stopScanningPeripherals();
        }
        isScanning = false;
    }

    synchronized void _stopScanningPeripherals() {

        // Must choose the same branch as _startScanPeripherals; the API level decides which
        // callback field is in use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanCallBack_Lollipop != null) {
                BE.stopScan(scanCallBack_Lollipop);
            }
            scanCallBack_Lollipop = null;
        } else {
            if (scanCallBack_Old != null) {
                mBluetoothAdapter.stopLeScan(scanCallBack_Old);
            }
            scanCallBack_Old = null;
        }
    }

    /**
     * Each call builds a fresh callback. Results pass through the scanningUUID filter before
     * reaching didDiscoverDevice.
     */
    synchronized void _startScanPeripherals() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BE = mBluetoothAdapter.getBluetoothLeScanner();


            scanCallBack_Lollipop = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    Log.e("CentraNew", "Device receieved " + result.getDevice());

                    // Example: with scanningUUID empty, every result is added. With an address
                    // set, only a result whose getAddress equals it exactly is added, and the rest
                    // are logged.
                    if (scanningUUID.length() == 0 || (scanningUUID.length() > 0 && scanningUUID.equals(result.getDevice().getAddress()))) {
                        didDiscoverDevice(result.getDevice());
                    } else {
                        Log.e("CentraNew", "Device " + result.getDevice().getAddress() + " not added");
                    }
                }
            };

            // Without location permission no scan starts and the permission is requested;
            // receivedLocPerm is the entry point for retrying. With permission but GPS off, the
            // dialog is shown instead of scanning.
            if (Helpers.hasLocationPermissions(activity)) {
                if (!isGpsLocationEnabled()) {
                    showBluLocDialog();
                } else {
                           BE.startScan(scanCallBack_Lollipop);
                }

            } else {
                Util.ERROR("Doesn't have location permissions, asking the user for them");
                Helpers.requestLocationPermission(activity);
            }


        } else {
            // Pre-Lollipop path, using BluetoothAdapter's LeScan API with the same filter and
            // permission rules.
            scanCallBack_Old = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Need to check whether this device needs to be added

                    Log.e("CentraOld", "Device receieved " + device);

                    if (scanningUUID.length() == 0 || (scanningUUID.length() > 0 && scanningUUID.equals(device.getAddress()))) {
                        didDiscoverDevice(device);
                    } else {
                        Log.e("CentraOld", "Device " + device.getAddress() + " not added");
                    }
                }
            };

            if (Helpers.hasLocationPermissions(activity)) {

                if (!isGpsLocationEnabled()) {
                    showBluLocDialog();
                } else {
                    //this function is always called from a synchronized function, its better to dispatch from the main thread
                    new android.os.Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothAdapter.startLeScan(scanCallBack_Old);
                        }
                    }, TIME_ELAPSE_BLU_CHECK);
                }

            } else {
                Util.ERROR("Doesn't have location permissions, asking the user for them");
                Helpers.requestLocationPermission(activity);
            }
        }
    }

    @SuppressLint("NewApi")
    protected void didDiscoverDevice(BluetoothDevice peripheral) {

        // Rediscovery overwrites the same key, so the map holds one entry per address. The
        // delegate, however, is notified on every result, including repeats.
        availableDevices.put(peripheral.getAddress(), peripheral);

        Log.e(TAG, "didDiscoverDevice: added " + peripheral + " to the available devices list. Now, to notify the delegate");
        if (delegate != null) {
            String name = (peripheral.getName() != null) ? peripheral.getName() : "";
            Util.TRACE("New device found " + name + "(" + peripheral.getAddress() + ") rssi: " + 0 + " distance(meters): " + 0);
            // The id passed to the delegate is the address. No advertisement data is passed, and
            // RSSI and distance are reported as 0.
            delegate.onDiscoverPeripheral(name, peripheral.getAddress(), null, 0d, 0f);
        } else {
            Log.e(TAG, "didDiscoverDevice: delegate is null");
        }
    }

    /**
     * Returns null when the id has not been discovered.
     */
    public Peripheral connect(String id) {

        Util.TRACE("Connecting to " + id);
        if (availableDevices.containsKey(id)) {

            Log.e(TAG, "Available devices contain the key");

            BluetoothDevice peri = availableDevices.get(id);

            // The Peripheral already stored under this id is reused, so the check below sees its
            // open gatt; a new one is made only for an id not connected before.
            Peripheral nperi = peripherals.containsKey(id) ? peripherals.get(id) : new Peripheral(id, peri, activity);
            peripherals.put(id, nperi);

            // A non-null gatt is treated as already connected, and the existing Peripheral is
            // returned without reconnecting.
            if (nperi.gatt != null) {
                Util.ERROR("Peri already connected with id: " + id);
            } else {
                nperi.connect();
            }

            return nperi;
        }

        Log.e(TAG, "Available devices do not contain the key");
        return null;
    }

    public void disconnect(String id) {

        // The entry stays in peripherals after disconnecting, so changeOccuredStartAScan still
        // sees a non-empty map and skips automatic scans.
        Peripheral peri = peripherals.get(id);
        if (peri != null) {
            Util.TRACE("Disconnecting from " + peri.id);
            peri.disconnect();
        }
    }

    // ----------------------------------------------------------------------------
    // ------------------------------ Methods for bridging  -----------------------
    // ------------------------ lifecycle with location lib -----------------------
    // --------------------------------------------------------------------------

    /**
     * Starts a scan when gps and bluetooth are on and there's no existing set of peripherals currently held.
     */
    public void changeOccuredStartAScan() {
        // Example: after one successful connect(id), peripherals holds one entry, so resume,
        // Bluetooth turning on and provider changes no longer start scans.
        if (isGpsLocationEnabled()
                && BluetoothAdapter.getDefaultAdapter().isEnabled()
                && (peripherals == null || peripherals.isEmpty())) {
            startScanPeripherals();
        }

    }

    /**
     * Called once the location permission has been received.
     */
    public void receivedLocPerm() {
        // Does nothing while GPS or Bluetooth is off, or while peripherals are held.
        changeOccuredStartAScan();
    }

    // ----------------------------------------------------------------------------
    // ------------------------------ The Location manager registration ----------------------------------------
    // --------------------------------------------------------------------------

    private void registerTheLocationProviderChangeReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        // PROVIDERS_CHANGED_ACTION is broadcast when location providers are turned on or off.
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        activity.registerReceiver(locationProviderChangedReceiver, intentFilter);
    }

    private void deRegisterTheLocationProviderChangeReceiver() {

        if (activity != null && locationProviderChangedReceiver != null) {
            // Throws if the receiver is not registered; onStop catches that.
            activity.unregisterReceiver(locationProviderChangedReceiver);

        }
    }

    // ----------------------------------------------------------------------------
    // ------------------------------ The dialog Init ----------------------------------------
    // --------------------------------------------------------------------------

    DialogAlpha mDialogAlpha;

}
