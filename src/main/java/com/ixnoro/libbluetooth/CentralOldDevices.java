/*
 * Finds nearby Bluetooth LE devices through the BluetoothAdapter.startLeScan callback API, filling
 * in the scanning hooks of Central. bluetoothListener takes the adapter from the system
 * BluetoothManager into BA, asks the user to turn Bluetooth on when it is off, and registers
 * mReceiver for adapter state changes. _startScanPeripherals builds a callback that passes
 * matching devices to didDiscoverDevice. _stopScanningPeripherals must receive that same callback
 * instance to stop the scan, so it is kept in a field between the two calls.
 */
package com.ixnoro.libbluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

@SuppressLint("NewApi")
public class CentralOldDevices extends Central
{
    /**
     * Holds the running scan's callback so stopLeScan gets the same instance; set back to null
     * once stopped.
     */
    BluetoothAdapter.LeScanCallback scanCallBack;

    @Override
    public boolean bluetoothListener()
    {

        final BluetoothManager manager =(BluetoothManager) activity.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BA= manager.getAdapter();
        if(BA==null){
            Log.e("CentralOld","bluetoothlistener(), BA is null");
        }

        // The enable request finishes later in its own activity, so the return value reflects only
        // the state at this call: true only if Bluetooth was already on.
        if ((BA==null) || (!BA.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 1);
        }

        activity.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        return BA != null && BA.isEnabled();
    }



    @Override
    public void _startScanPeripherals()
    {
        scanCallBack=new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
            {
                Log.e("CentraOld","Device receieved "+device);

                // An empty scanningUUID accepts every device; otherwise it must equal the device's
                // MAC address string exactly, since equals is case-sensitive.
                if((scanningUUID.length()==0)||((scanningUUID.length()>0)&&(scanningUUID.equals(device.getAddress()))))
                {
                    didDiscoverDevice(device);
                }
            }
        };

        // start bluetooth if needed
        if((BA==null)||(!BA.isEnabled()))
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 1);
        }

        if (BA != null) {
            BA.startLeScan(scanCallBack);
        }
    }

    @Override
    public void _stopScanningPeripherals()
    {
        // Clearing the callback after stopping makes a second stop call do nothing.
        if(scanCallBack!=null) {
            BA.stopLeScan(scanCallBack);
            scanCallBack=null;

        }

    }

}
