/*
 * Base central tied to Unity's current activity. It keeps discovered devices and connected
 * peripherals, and runs scans through the _startScanPeripherals and _stopScanningPeripherals
 * hooks, which are empty here and filled by subclasses such as CentralLollipop. The constructor
 * calls the overridable bluetoothListener, which in a subclass sets BA and registers mReceiver to
 * forward state changes to the delegate. Scan starts refresh readiness from the default adapter,
 * ask the user to enable Bluetooth when it is off, and set scanning to that readiness.
 */
package com.ixnoro.libbluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class Central {

    /**
     * Null in this class; only bluetoothListener overrides assign it.
     */
    BluetoothAdapter BA;

    CentralDelegate delegate;

    protected Activity activity;

    boolean scanning = false;
    boolean bluetoothReady = false;

    /**
     * An empty string accepts every device; otherwise only the device whose address matches is
     * reported.
     */
    String scanningUUID = "";

    @SuppressLint("NewApi")
    protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Reads BA, so this receiver works only after an override has set BA and
                // registered it.
                if (BA.getState() == BluetoothAdapter.STATE_OFF) {
                    if (delegate!=null) delegate.onBluetoothOff();
                } else if (BA.getState() == BluetoothAdapter.STATE_ON) {
                    if (delegate!=null) delegate.onBluetoothOn();
                }
            }
        }
    };

    /**
     * Connected peripherals by id
     */
    HashMap<String, Peripheral> peripherals = new HashMap<String, Peripheral>();

    /**
     * Keeps the discovered peripherals
     */
    protected HashMap<String, BluetoothDevice> availableDevices = new HashMap<String, BluetoothDevice>();

    public Central() {

        this.activity = UnityPlayer.currentActivity;

        // Runs the subclass override from this constructor, before subclass field initializers
        // run, so an override must not rely on them.
        bluetoothReady = bluetoothListener();
    }

    // Overridden to listen to bluetooth state changes; returns whether bluetooth is enabled
    public boolean bluetoothListener() {
        // The base version registers nothing and reports Bluetooth as not ready.
        return false;
    }

    /**
     * Example: with the adapter off, bluetoothReady becomes false, the enable request is shown,
     * and the method returns false with scanning false. Bluetooth being turned on later does not
     * start a scan by itself.
     */
    public boolean startScanPeripherals() {

        scanningUUID = "";

        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            bluetoothReady = defaultAdapter.isEnabled();
        }

        if (!bluetoothReady) {
            // request bluetooth
            requestEnableBluetooth();
            scanning = false;
        }

        Log.d("MyCall", "LibBluetooth: scanning" + scanning);
        Log.d("MyCall", "LibBluetooth: bluetoothReady" + bluetoothReady);

        if (bluetoothReady) {
            if (scanning) {
                stopScanningPeripherals();
            }
            Util.TRACE("Scanning peripherals...");
            _startScanPeripherals();
        }
        // scanning ends up equal to bluetoothReady, so it is true only after a start was
        // attempted.
        scanning = bluetoothReady;
        return bluetoothReady;
    }

    @SuppressLint("NewApi")
    public boolean requestEnableBluetooth() {
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1. The user's answer comes back to the activity's onActivityResult, which
        // this class does not handle.
        activity.startActivityForResult(enableBTIntent, 1);

        // This reports the state at the time of the call, before the user has answered. Without
        // an adapter there is no Bluetooth, so false.
        return BA != null && BA.isEnabled();
    }

    public boolean startScanPeripheral(String UUID) {
        // Kept even when Bluetooth is off and this returns false, so it applies to the next scan
        // start.
        scanningUUID = UUID;
        // Readiness is refreshed from the default adapter, as in startScanPeripherals.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            bluetoothReady = defaultAdapter.isEnabled();
        }
        if (!bluetoothReady) {
            // request bluetooth
            requestEnableBluetooth();

        }

        if (bluetoothReady) {
            if (scanning) {
                stopScanningPeripherals();
            }
            Util.TRACE("Scanning peripheral " + UUID + " ...");
            _startScanPeripherals();
        }
        scanning = bluetoothReady;
        return bluetoothReady;
    }


    @SuppressLint("NewApi")
    protected void didDiscoverDevice(BluetoothDevice peripheral) {

        // Keyed by address, so rediscovery replaces the entry; the delegate is still notified each
        // time.
        availableDevices.put(peripheral.getAddress(), peripheral);

        if (delegate != null) {
            String name = (peripheral.getName() != null) ? peripheral.getName() : "";
            Util.TRACE("New device found " + name + "(" + peripheral.getAddress() + ") rssi: " + "0" + " distance(meters): " + "0");
            delegate.onDiscoverPeripheral(name, peripheral.getAddress(), null, 0d, 0f);
        }
    }


    /**
     * Subclass hook that starts the platform scan.
     */
    public void _startScanPeripherals() {

    }

    public void _stopScanningPeripherals() {

    }

    /**
     * The platform stop is skipped when not scanning or not ready, but scanning is cleared either
     * way.
     */
    public void stopScanningPeripherals() {
        if (scanning && bluetoothReady) {
            Util.TRACE("stop scanner");
            _stopScanningPeripherals();
        }
        scanning = false;
    }

    public Peripheral connect(String id) {

        Util.TRACE("Connecting to " + id);

        if (availableDevices.containsKey(id)) {

            BluetoothDevice peri = availableDevices.get(id);

            // Each call builds a new Peripheral and replaces any earlier one stored under the same
            // id.
            Peripheral nperi = new Peripheral(id, peri, activity);
            peripherals.put(id, nperi);

            nperi.connect();

            return nperi;
        }

        // Null when the id has not been discovered.
        return null;
    }

    public void disconnect(String id) {

        Peripheral peri = peripherals.get(id);

        if (peri != null) {
            Util.TRACE("Disconnecting from " + peri.id);
            peri.disconnect();
        }
    }
}
