/*
 * Makes the phone act as a Bluetooth LE peripheral: the constructor starts connectable advertising
 * for one service UUID, then opens a GATT server holding that service with a single readable,
 * notifying characteristic. Server callbacks track one central in the connected field, stop
 * advertising while it is attached and restart it after a disconnect, reporting each step to the
 * delegate. Callers push data with setValue, which stores it in the characteristic and notifies
 * that central, and stop closes the server and ends advertising. The delegate must be set before a
 * central connects, because connection tracking only runs while it is non-null.
 */
package com.ixnoro.libbluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.UUID;

@SuppressWarnings("unused")
public class PeripheralSimulator {
    Context context;
    public String idService;
    public String idCharacteristic;
    public PeripheralSimulatorDelegate delegate;

    BluetoothAdapter BA;
    BluetoothManager BM;
    /**
     * Reassigned each time advertise runs; stop and the connection callback end advertising
     * through it.
     */
    BluetoothLeAdvertiser bluetoothLeAdvertiser;
    BluetoothGattServer bluetoothGattServer;
    BluetoothGattCharacteristic characteristic;
    /**
     * The central currently attached, or null; written from GATT server callbacks and read by
     * setValue.
     */
    BluetoothDevice connected;


    /**
     * Kept in a field because stopAdvertising must be given the same callback object that
     * startAdvertising received; both outcomes are only logged, so an advertising failure shows up
     * nowhere but the log.
     */
    @SuppressLint("NewApi")
    AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Util.TRACE("BLE advertisement added successfully");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Util.TRACE( "Failed to add BLE advertisement, reason: " + errorCode);
        }
    };

    @SuppressLint("NewApi")
    public PeripheralSimulator(Context context, String idService, String idCharacteristic) {

        Util.TRACE("Simulator starting...");
        this.context = context;
        this.idService = idService;
        this.idCharacteristic = idCharacteristic;

        // BA and BM must be set before advertise and startServer run, since those methods read
        // them.
        BA = BluetoothAdapter.getDefaultAdapter();
        BM = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);


        advertise(idService);
        startServer(context);

        Util.TRACE("Simulator listening");
    }

    @SuppressLint("NewApi")
    public void stop() {
        Util.TRACE("Simulator stopped");
        bluetoothGattServer.close();
        // Passes the same advertiseCallback instance that started advertising, which is how the
        // platform identifies what to stop.
        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
    }

    @SuppressLint("NewApi")
    public void advertise(String serviceUUID) {

        AdvertiseSettings AS = new AdvertiseSettings.Builder()
                .setConnectable(true)
                .build();

        AdvertiseData AD = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(true)
                .build();


        // Passed as the scan response, so the service UUID reaches scanners only through this
        // second payload; UUID.fromString throws IllegalArgumentException on a malformed string.
        AdvertiseData ADServiceUuid = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(UUID.fromString(serviceUUID)))
                .setIncludeTxPowerLevel(true)
                .build();

        bluetoothLeAdvertiser = BA.getBluetoothLeAdvertiser();
        bluetoothLeAdvertiser.startAdvertising(AS, AD, ADServiceUuid, advertiseCallback);
        Util.TRACE("advertising");
    }

    @SuppressLint("NewApi")
    public void startServer(Context context){

        BluetoothGattServerCallback bluetoothGattServerCallback = new BluetoothGattServerCallback() {
            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                Util.TRACE("onConnectionStateChange");
                super.onConnectionStateChange(device, status, newState);

                // All connection handling sits inside this check, so without a delegate the
                // connected field is never set and setValue never notifies.
                if (delegate != null) {
                    if (newState == BluetoothProfile.STATE_CONNECTED){
                        // connect(device, false) is issued only when no central is stored; a
                        // second connected event skips that call but still replaces connected with
                        // the newer device.
                        if (connected == null) {
                            bluetoothGattServer.connect(device, false);
                        }
                        // Runs on every connected event, so the peripheral stops being
                        // discoverable while a central is attached.
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                        connected = device;
                        delegate.onDeviceConnected(device.getName() == null ? "" : device.getName(), device.getAddress());
                    }
                    else {
                        // Any state other than connected counts as a disconnect: the stored
                        // central is cleared and advertise runs again with fresh settings and the
                        // same callback.
                        connected = null;
                        delegate.onDeviceDisconnected(device.getAddress());
                        advertise(idService);
                    }
                }
            }

            // Reports the result of addService; like onCharacteristicWriteRequest,
            // onDescriptorReadRequest, onNotificationSent, onMtuChanged and onExecuteWrite below,
            // it only logs and defers to the base class.
            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
                Util.TRACE("onServiceAdded");
                super.onServiceAdded(status, service);
            }

            @Override
            public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                Util.TRACE("onCharacteristicReadRequest");
                super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                // The central waits for this reply, which carries the characteristic's value.
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                Util.TRACE("onCharacteristicWriteRequest");
                super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            }

            @Override
            public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                Util.TRACE("onDescriptorWriteRequest");
                // Only writes that ask for a response are answered, by echoing the written value
                // back. A central turns on notifications by writing this descriptor, so
                // onDeviceReady marks the point from which it receives setValue updates.
                if (responseNeeded) {
                    bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);

                    if (delegate != null) {
                        delegate.onDeviceReady(device.getAddress());
                    }
                }
            }

            @Override
            public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                Util.TRACE("onDescriptorReadRequest");
                super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            }

            @Override
            public void onNotificationSent(BluetoothDevice device, int status) {
                Util.TRACE("onNotificationSent");
                super.onNotificationSent(device, status);
            }

            @Override
            public void onMtuChanged(BluetoothDevice device, int mtu) {
                Util.TRACE("onMtuChanged");
                super.onMtuChanged(device, mtu);
            }

            @Override
            public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                Util.TRACE("onExecuteWrite");
                super.onExecuteWrite(device, requestId, execute);
            }
        };

        // The callback above reaches the server through this field, so it must be assigned here,
        // before the service is added and a central can use it.
        bluetoothGattServer = BM.openGattServer(context, bluetoothGattServerCallback);

        BluetoothGattService service = new BluetoothGattService(UUID.fromString(idService), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Read and notify properties with read permission only; the value starts empty until
        // setValue runs, so an earlier read request is answered with no value.
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(idCharacteristic),
                                                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                                        BluetoothGattCharacteristic.PERMISSION_READ);
        // Client Characteristic Configuration descriptor
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                                                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(descriptor);
        service.addCharacteristic(characteristic);

        bluetoothGattServer.addService(service);
    }

    @SuppressLint("NewApi")
    public void setValue(byte[] data) {
        // Read once: a disconnect on the binder thread may clear the field meanwhile.
        BluetoothDevice central = connected;
        if (central != null){
            characteristic.setValue(data);
            // false requests a notification rather than an indication, so the central sends no
            // confirmation. With no central stored, the value is not stored either.
            bluetoothGattServer.notifyCharacteristicChanged(central, characteristic,false);
        }
    }
}
