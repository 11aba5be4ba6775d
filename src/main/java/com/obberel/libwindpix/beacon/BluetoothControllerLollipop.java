/*
 * Bridges the BluetoothLeScanner API to the BluetoothController contract. StartScan registers a
 * single ScanCallback that passes each result's raw advertisement bytes and RSSI to the caller's
 * DeviceScan, and StopScan unregisters it. The callback field also marks a running scan, so
 * StopScan must run before another StartScan takes effect.
 */
package com.obberel.libwindpix.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.obberel.libwindpix.Obberel;

public class BluetoothControllerLollipop extends BluetoothController {
    BluetoothLeScanner BE;
    ScanCallback scanCallBack;

    /**
     * The scanner is fetched only once here. If Bluetooth is off, or the device has none, at this
     * point it stays null, and this instance never scans.
     */
    public BluetoothControllerLollipop() {
        BA = BluetoothAdapter.getDefaultAdapter();
        BE = BA == null ? null : BA.getBluetoothLeScanner();
        Obberel.TRACE("Bluetooth available " + isBluetoothAvailable());
    }

    @Override
    public boolean isBluetoothAvailable() {
        // A non-null BE means BA was non-null when the constructor ran, so isEnabled is only
        // called on a real adapter.
        return BE != null && BA.isEnabled();
    }

    @Override
    public void StartScan(final DeviceScan Scanned) {
        Obberel.TRACE("Starting scanner...");
        // A call made while a scan is running does nothing. Its DeviceScan is dropped, and the
        // first one keeps getting results.
        if (BE != null && scanCallBack == null) {
            scanCallBack = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Scanned.OnDeviceScanned(result.getScanRecord().getBytes(), result.getRssi());
                    super.onScanResult(callbackType, result);
                }
            };
            BE.startScan(scanCallBack);
        }
    }

    @Override
    public void StopScan() {
        Obberel.TRACE("Stopping scanner...");
        if (null != BE && null != scanCallBack) {
            BE.stopScan(scanCallBack);
            scanCallBack = null;
        }
    }
}
