/*
 * Callbacks a central uses to report Bluetooth on/off changes and each discovered peripheral.
 */
package com.ixnoro.libbluetooth;

import java.util.HashMap;

public interface CentralDelegate {
    public void onBluetoothOff();
    public void onBluetoothOn();

    public void onDiscoverPeripheral(String name, String id, HashMap<String,Object> advertisement, Double rssi, Float distance);
}
