package com.ixnoro.libbluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Peripheral class represents a remote bluetooth smart device
 */
@SuppressLint("NewApi")
public class Peripheral {
    static final String LOG_LABEL = Peripheral.class.getSimpleName();
    /**
     * This is written only by the gatt callback and read only for logging. It stays NIL until the
     * first connection state change.
     */
    enum BlueToothStatus
    {
        //no bluetooth interaction made yet
        NIL,
        //connect on the peripheral made
        CONNECT,
        // disconnect has been made
        DISCONNECT,
        //connecting mode on
        CONNECTING
    }

    BluetoothDevice peripheral;		// remote device
    BluetoothGatt gatt;			// peripheral 'connection'
    PeripheralDelegate delegate;	// to send data to unity3d
    String id; 						// mac address
    BlueToothStatus currentStatus = BlueToothStatus.NIL;
    String discoveringService = ""; // service filter for discovery, empty for all
    protected Activity activity;

    // listen for gatt events from the remote device. there's a lot of them
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        // called when connection state is changed
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Util.TRACE("onConnectionStateChange "+id+": status="+status+" newState="+newState);
            // check if connected
            if (newState == gatt.STATE_CONNECTED)
            {
                currentStatus = BlueToothStatus.CONNECT;
                Util.TRACE("connected to peripheral " + id);

                // save the gatt and call onConnect event
                Peripheral.this.gatt = gatt;
                // onConnect is sent only after gatt is stored, so the delegate can already issue
                // gatt commands on this peripheral.
                if (delegate != null)
                    delegate.onConnect(peripheral.getName(),id);
            }
            else if(newState == gatt.STATE_CONNECTING)
            {
                currentStatus = BlueToothStatus.CONNECTING;
                Util.ERROR("currently connecting to the peripheral id "+id);
            }
            else if (newState == gatt.STATE_DISCONNECTED) {
                currentStatus = BlueToothStatus.DISCONNECT;
                Util.TRACE("disconnected from peripheral " + id);
                if (delegate != null)
                    delegate.onDisconnect(id);
                // remove the gatt: the field is cleared now, so a connect made within the delay
                // opens a new gatt that the close below leaves alone
                final BluetoothGatt disconnected = gatt;
                Peripheral.this.gatt = null;
                    new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Close runs Util.DELAY ms after the disconnect event, on the main
                            // looper, on the gatt that disconnected: real close the gatt connection
                            disconnected.close();
                        }
                    }, Util.DELAY);

            }
        }

        // called when new services has been discovered
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if(status==gatt.GATT_SUCCESS) {
                Util.TRACE("new peripheral services for peripheral " + peripheral.getAddress());
                List<String> newUUIDs = new ArrayList<String>();
                for (BluetoothGattService service : gatt.getServices()) {
                    Util.TRACE("new service " + service.getUuid().toString() + " for peripheral " + id);
                    // save the services we find
                    if ((discoveringService.length() == 0) || ((discoveringService.length() > 0) && (discoveringService.equals(service.getUuid().toString())))) {
                        newUUIDs.add(service.getUuid().toString());
                    }
                }

                if (delegate != null) {
                    // An empty array is still sent when no service passes the filter.
                    delegate.onNewServices(Peripheral.this, newUUIDs.toArray(new String[newUUIDs.size()]));
                }
            }
            else{
                Util.TRACE("onServicesDiscovered received: " + status);
            }
        }

        // called when BTLE commands are complete
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Util.TRACE("written");
        }

        // called when new data comes from peripheral
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            Util.TRACE("new data from peripheral "+id+" "+characteristic.getValue().length+" bytes");

            // Zero-length values are dropped, so Unity never gets an empty data event.
            if(delegate!=null && characteristic.getValue().length > 0)
                delegate.onNewCharacteristicData(Peripheral.this, characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(),characteristic.getValue());
        }

        // notifications are enabled, the characteristic can now be read
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            Util.TRACE("descriptor write status " + status);
            // Only a successful write turns notifications on, so only then is the characteristic
            // ready.
            if(delegate != null && status == BluetoothGatt.GATT_SUCCESS)
                delegate.onCharacteristicReadReady(Peripheral.this, descriptor.getCharacteristic().getService().getUuid().toString(),descriptor.getCharacteristic().getUuid().toString());

        }

    };

    // constuctor
    public Peripheral(String id, BluetoothDevice p, Activity activity)
    {
        this.id = id;
        peripheral = p;
        this.activity=activity;
    }

    public void connect()
    {
        Log.e(LOG_LABEL,"Auto connect set to false");
        // connect to the remote device
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){

            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    gatt = peripheral.connectGatt(activity,false,mGattCallback);
                }
            }, Util.DELAY);
        }else {
            // The gatt is kept from here on, so a connection that fails before connecting is
            // still closed, and a second connect sees it.
            gatt = peripheral.connectGatt(activity, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }

    }

    // disconnect from the remote device; the gatt is closed in the disconnect callback
    public synchronized void disconnect()
    {
        // Before connect, or once a disconnect has cleared gatt, this only logs.
        if(gatt!=null) {
            gatt.disconnect();
        }
        else
        {
            Log.e(LOG_LABEL,"class: Peripheral;disconnect(), Error while disconnecting , for the gatt is null");
        }
    }





    // currently does nothing
    private void reinitiate_BluetoothSequence(){
    }

    // scan for services
    public synchronized void scanServices()
    {
        // Clears the filter, so every service found is reported. The results arrive in
        // onServicesDiscovered.
        discoveringService = "";

        if(gatt==null)
        {
            reinitiate_BluetoothSequence();
        }

        if(gatt!=null) {

            gatt.discoverServices();
        }
        else{
            Log.e(LOG_LABEL,"scanServices(): The gatt is null, with last bluetooth state : "+currentStatus);
        }
    }

    // scan for specific service
    public synchronized void scanService(String uuid)
    {
        // The filter stays set until the next scanServices or scanService call. It applies to any
        // discovery result that arrives in between.
        discoveringService = uuid;

        if(gatt==null)
        {
            reinitiate_BluetoothSequence();
        }
        if(gatt!=null) {
            gatt.discoverServices();
        }else{
            Log.e(LOG_LABEL,"scanServices(): The gatt is null, with last bluetooth state : "+currentStatus);
        }
    }

    // scan for characteristics
    public synchronized void scanCharacteristics(String serviceUuid)
    {
        // get the service
        BluetoothGattService service = getService(serviceUuid);
        if(service != null) {
            // grab all characteristics from this service
            String[] uuids = new String[service.getCharacteristics().size()];
            boolean[] canRead = new boolean[service.getCharacteristics().size()];
            boolean[] canWrite = new boolean[service.getCharacteristics().size()];
            int cur = 0;
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                // characteristics can be either read or write or read/write
                Util.TRACE("properties for characteristic: "+c.getUuid().toString()+" "+c.getProperties());
                // NOTIFY counts as readable. For example, properties 0x10 (NOTIFY only) give
                // read=true and write=false, and 0x04 (WRITE_NO_RESPONSE) gives write=true.
                boolean read = (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY)) > 0 ? true : false;
                boolean write = (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0 ? true : false;
                Util.TRACE("new characteristic " + c.getUuid().toString() + " in service " + service.getUuid().toString() + " of peripheral " + id + " can read: "+read+" can write: "+write);
                uuids[cur] = c.getUuid().toString();
                canRead[cur] = read;
                canWrite[cur] = write;
                cur++;
            }
            // we got our characteristics
            if (delegate != null)
                delegate.onNewCharacteristics(this, service.getUuid().toString(), uuids, canRead, canWrite);
        }
    }

    // scan for characteristic
    public synchronized void scanCharacteristic(String serviceUuid, String uuid)
    {
        // get this characteristic
        BluetoothGattService service = getService(serviceUuid);
        BluetoothGattCharacteristic c = getCharacteristic(service, uuid);

        // An unknown service or characteristic, or no connection, ends silently with no delegate
        // event.
        if(c != null) {
            // characteristic can be either read or write or read/write
            Util.TRACE("properties for characteristic: "+c.getUuid().toString()+" "+c.getProperties());
            boolean read = (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY)) > 0 ? true : false;
            boolean write = (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0 ? true : false;
            Util.TRACE("new characteristic " + c.getUuid().toString() + " in service " + service.getUuid().toString() + " of peripheral " + id + " can read: "+read+" can write: "+write);
            // we got our characteristics
            if (delegate != null) {
                delegate.onNewCharacteristics(this, service.getUuid().toString(), new String[]{c.getUuid().toString()}, new boolean[] { read }, new boolean[] { write } );
            }
        }
    }

    // receive data
    public void receiveData(String serviceUuid, String uuid)
    {
        if(gatt==null)
        {
            reinitiate_BluetoothSequence();
        }
        // get the characteristic
        BluetoothGattService service = getService(serviceUuid);
        BluetoothGattCharacteristic c = getCharacteristic(service, uuid);
        if(c != null) {
            Util.TRACE("receive data from characteristic: "+uuid);
            // enable notification
            gatt.setCharacteristicNotification(c,true);

            // enable notifications on the client characteristic configuration descriptor
            BluetoothGattDescriptor descriptor =
            c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            // A characteristic without that descriptor (a read-only one) can't notify.
            if(descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Completion comes back in onDescriptorWrite, which reports read-ready. Data then
                // arrives through onCharacteristicChanged.
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    // write data
    public synchronized void writeData(String serviceUuid, String uuid, byte[] data)
    {
        // get characteristic
        BluetoothGattService service = getService(serviceUuid);
        BluetoothGattCharacteristic c = getCharacteristic(service, uuid);

        if(gatt==null)
        {
            reinitiate_BluetoothSequence();

        }
        if(c != null) {
            Util.TRACE("Writting to characteristic "+c.getUuid().toString());

            // write the new data
            c.setValue(data);
            // Completion is only traced in onCharacteristicWrite; the delegate gets no write
            // event.
            gatt.writeCharacteristic(c);
        }
    }

    // gets a specific service from UUID
    BluetoothGattService getService(String serviceUuid)
    {
        // Returns null when there is no connection, and callers treat that the same as a service
        // that was not found.
        if(gatt==null)
        {
            reinitiate_BluetoothSequence();
        }
        if(gatt==null)
        {
            return null;
        }
        // UUID.fromString throws IllegalArgumentException for a malformed string, and nothing here
        // catches it.
        return gatt.getService(UUID.fromString(serviceUuid));
    }

    // gets a specific characteristic from service and UUID
    BluetoothGattCharacteristic getCharacteristic(BluetoothGattService service, String uuid) {
        if(service != null) {
            return service.getCharacteristic(UUID.fromString(uuid));
        }
        return null;
    }
}
