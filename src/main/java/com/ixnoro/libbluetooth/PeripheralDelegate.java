package com.ixnoro.libbluetooth;

/**
 * PeripheralDelegate abstracts between us and the unity3d
 */
public interface PeripheralDelegate
{
    // when the peripheral was added (or connected)
    public void onConnect(String name, String id);
    // when the device disconnected
    public void onDisconnect(String id);
    // has found new service(s)
    public void onNewServices(Peripheral p, String[] ids);
    // has found new characteristic(s)
    public void onNewCharacteristics(Peripheral p, String serviceId, String[] ids, boolean[] r, boolean[] w);
    // received new data
    public void onNewCharacteristicData(Peripheral p, String serviceId, String id, byte[] data);

    // characteristic ready for read
    public void onCharacteristicReadReady(Peripheral p, String serviceId, String id);
}
