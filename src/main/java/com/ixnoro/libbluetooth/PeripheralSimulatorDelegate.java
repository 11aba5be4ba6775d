package com.ixnoro.libbluetooth;

@SuppressWarnings("unused")
public interface PeripheralSimulatorDelegate {
    /**
     * name is "" when the device reports none. The parameters named UUID receive the device
     * address.
     */
    void onDeviceConnected(String name, String UUID);
    void onDeviceDisconnected(String UUID);
    void onDeviceReady(String UUID);
}
