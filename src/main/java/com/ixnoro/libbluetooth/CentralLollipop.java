/*
 * Central for Lollipop and later. It fills Central's hooks with the BluetoothLeScanner API and
 * registers the Bluetooth state receiver when constructed. Results matching scanningUUID go on to
 * didDiscoverDevice.
 */
package com.ixnoro.libbluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.IntentFilter;

@SuppressLint("NewApi")
public class CentralLollipop extends Central {

    ScanCallback scanCallBack;
    BluetoothLeScanner BE;

    @Override
    public boolean bluetoothListener() {
        // BA is set here because Central's constructor calls this method; the returned value
        // becomes bluetoothReady.
        BA = BluetoothAdapter.getDefaultAdapter();
        // Registered on the activity; this class has no matching unregister.
        activity.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        return BA != null && BA.isEnabled();
    }

    @Override
    public void _startScanPeripherals() {
        // Fetched at every start. _stopScanningPeripherals stops through this same scanner,
        // together with the callback created below.
        BE = BA.getBluetoothLeScanner();
        scanCallBack = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                if (scanningUUID.length() == 0 || (scanningUUID.length() > 0 && scanningUUID.equals(result.getDevice().getAddress()))) {
                    didDiscoverDevice(result.getDevice());
                }
            }
        };

        BE.startScan(scanCallBack);
    }

    @Override
    public void _stopScanningPeripherals(){
        // The callback is nulled after stopping, so a repeated stop does nothing.
        if(scanCallBack!=null){
            BE.stopScan(scanCallBack);
        }
        scanCallBack = null;
    }

}
