/*
 * Scans for BLE advertisements with the older BluetoothAdapter.startLeScan API and passes each raw
 * scan record and RSSI to the DeviceScan given to StartScan. The stored LeScanCallback marks a
 * running scan: StartScan is ignored while it is set, and StopScan clears it.
 */
package com.obberel.libwindpix.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.obberel.libwindpix.Obberel;

public class BluetoothControllerOldDevices extends BluetoothController {
    BluetoothAdapter.LeScanCallback ScanCallBack;

    public BluetoothControllerOldDevices() {
        // BA is null on a device without Bluetooth, and then every method here does nothing or
        // reports unavailable.
        BA = BluetoothAdapter.getDefaultAdapter();
        Obberel.TRACE("Bluetooth available " + isBluetoothAvailable());
    }

    @Override
    public boolean isBluetoothAvailable() {
        return BA != null && BA.isEnabled();
    }

    @Override
    public void StartScan(final DeviceScan Scanned) {
        Obberel.TRACE("Starting scanner...");
        if (BA != null && ScanCallBack == null) {
            ScanCallBack = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    Scanned.OnDeviceScanned(scanRecord, rssi);
                }
            };
            BA.startLeScan(ScanCallBack);
        }
    }

    @Override
    public void StopScan() {
        Obberel.TRACE("Stopping scanner...");
        if (null != BA && null != ScanCallBack) {
            BA.stopLeScan(ScanCallBack);
            // stopLeScan needs the same callback instance that startLeScan got, so the field is
            // cleared only after that call.
            ScanCallBack = null;
        }
    }
}
