package com.ixnoro.libbluetooth;

@SuppressWarnings("unused")
public interface PeripheralSimulatorDelegate {
    /**
     * name is "" when the device reports none.
     */
    void onDeviceConnected(String name, String address);
    void onDeviceDisconnected(String address);
    void onDeviceReady(String address);
}
