/*
 * Bridges Unity scripts and the Bluetooth classes through one shared instance. Calls from Unity
 * reach a Centra object, or a Peripheral looked up by id in central.peripherals. Events come back
 * through the delegate callbacks here and are sent with UnityPlayer.UnitySendMessage to the
 * "_LibBluetooth" object, mostly as JSON strings. Byte payloads cross as Base64 text in both
 * directions. getInstance must run first, because it creates central and makes this object its
 * delegate; the peripheral simulator is a separate path, with at most one running at a time.
 */
package com.ixnoro.libbluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.ixnoro.libbluetooth.utils.Configuration;
import com.ixnoro.libbluetooth.utils.PlayerPrefs;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibBluetooth implements CentralDelegate,PeripheralDelegate,PeripheralSimulatorDelegate
{

    private static final String TAG = LibBluetooth.class.getSimpleName();
    /**
     * Created lazily by the first getInstance call and reused by every later one.
     */
    private static LibBluetooth _instance;
    // obj, variable, global of all library
    Centra central;

    /**
     * At most one simulator exists; null means none is running.
     */
    private PeripheralSimulator simulator=null;

    public Activity activity;
    Context context;

    /**
     * The activity field is still null when this runs, so it always takes the Unity current
     * activity, and context comes from that.
     */
    protected LibBluetooth()
    {
        Log.d("MyCall", "LibBluetooth: initialize");
        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        } context = activity.getApplicationContext();

    }
    protected LibBluetooth(Activity activity)
    {
        // A null activity falls back to the Unity one, as Centra does.
        this.activity = (activity != null) ? activity : UnityPlayer.currentActivity;
        this.context = this.activity.getApplicationContext();

    }

    // singleton instance
    public static LibBluetooth getInstance()
    {
        // Only the first call builds the instance; later calls return it unchanged and ignore
        // their argument.
        if (_instance == null)
        {
            Util.TRACE("Creating libbluetooth object");
            _instance = new LibBluetooth();

            _instance.central = new Centra();
            // Making this object the delegate routes Centra's Bluetooth on/off, connect and
            // discovery events to the callbacks below.
            _instance.central.delegate = _instance;
        }
        // return singleton instance
        return _instance;
    }

    public static LibBluetooth getInstance(Activity activity)
    {
        if (_instance == null)
        {
            Util.TRACE("Creating libbluetooth object");
            _instance = new LibBluetooth(activity);

            // A null activity uses the no-argument Centra, matching the fallback in the
            // constructor.
            if(activity==null)
            {
                _instance.central = new Centra();
            }
            else
            {
                _instance.central = new Centra(activity);
            }

            _instance.central.delegate = _instance;
        }
        // return singleton instance
        return _instance;

    }
    public void showBlueToothLocationDialog()
    {
        central.showBluLocDialog();

    }

    public void dismissBlueToothLocationDialog()
    {
        central.dismissBluLocDialog();
    }

    public void forceGpsCheck(boolean check)
    {
        try
        {
            // Any exception is logged rather than thrown, so Unity callers never see a failure.
            PlayerPrefs.setBoolean(activity, PlayerPrefs.KeySet.KEY_GPS_FORCE, check);
        }
        catch (Exception e)
        {
            Log.e(TAG, "forceGpsCheck: e:", e);
        }
    }

    // scanning
    public boolean startScanPeripherals()
    {
        return central.startScanPeripherals();
    }

    public boolean startScanPeripheral(String uuid)
    {
        return central.startScanPeripheral(uuid);
    }

    public void stopScanningPeripherals()
    {
        central.stopScanningPeripherals();
    }

    // connecting / disconnecting
    public void connect(String id)
    {
        // initiate the the connection
        Peripheral p = central.connect(id);

        // set self as delegate to grab peripheral events
        p.delegate = this;
    }

    public void disconnect(String id)
    {
        central.disconnect(id);
    }

    // scanning
    public void scanServices(String id)
    {
        // The scan, write and receive calls all look the peripheral up by id, and quietly do
        // nothing when the id is unknown.
        Peripheral p = central.peripherals.get(id);
        if (p != null)
            p.scanServices();
    }


    public void scanService(String id, String serviceId)
    {

        Peripheral p = central.peripherals.get(id);
        if (p != null)
            p.scanService(serviceId);
    }
    public void scanCharacteristics(String id,String serviceId)
    {

        Peripheral p = central.peripherals.get(id);
        if (p != null)
            p.scanCharacteristics(serviceId);
    }

    public void scanCharacteristic(String id, String serviceId, String characteristicId)
    {

        Peripheral p = central.peripherals.get(id);
        if (p != null)
            p.scanCharacteristic(serviceId, characteristicId);
    }

    @SuppressLint("NewApi")
    public void writeData(String peripheralId, String serviceId, String characteristicId, String data)
    {
        Peripheral p = central.peripherals.get(peripheralId);
        // The data arrives as Base64 and is decoded with DEFAULT flags; for example, "AQI="
        // becomes the bytes {0x01, 0x02}.
        if (p != null)
            p.writeData(serviceId, characteristicId, Base64.decode(data, Base64.DEFAULT));
    }

    public void receiveData(String id, String serviceId, String characteristicId)
    {
        // This only subscribes to the characteristic. Values arrive later through
        // onNewCharacteristicData, and readiness through onCharacteristicReadReady.
        Peripheral p = central.peripherals.get(id);
        if (p != null)
            p.receiveData(serviceId, characteristicId);
    }
    // peripheral simulator feature
    public void startPeripheralSimulator(String name,String serviceId)
    {
        Util.TRACE("startPeripheralSimulator");

        // A second start while a simulator runs is ignored, along with its name and serviceId.
        if(simulator==null) {

            simulator=new  PeripheralSimulator(context,name,serviceId);
            simulator.delegate=this;

        }
    }

    public void stopSimulator()
    {

        if(simulator!=null) {

            simulator.stop();
            // Clearing the field lets a later startPeripheralSimulator create a new simulator.
            simulator=null;

        }
    }

    @SuppressLint("NewApi")
    public void writeToSimulator(String dtaStr)
    {
        if(simulator!=null)
        {
            // Same Base64 decoding as writeData; without a running simulator the data is dropped.
            simulator.setValue(Base64.decode(dtaStr, Base64.DEFAULT));
        }

    }


    /**
     * *******************************************
     * Events callbacks
     */
    @Override
    public void onBluetoothOn()
    {
        Log.d("MyCall", "LibBluetooth: Blutooth on");
        // Scanning restarts before Unity is told, so discovery events can follow the
        // _OnBluetoothOn message.
        startScanPeripherals();

        UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnBluetoothOn", "");
    }

    @Override
    public void onBluetoothOff()
    {

        Log.d("MyCall", "LibBluetooth: Blutooth off");
        UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnBluetoothOff", "");
    }

    @Override
    public void onConnect(String name, String id)
    {
        Log.d("MyCall", "LibBluetooth: on connect");
        JSONObject jo = new JSONObject();
        try {
            // A missing central is rebuilt the same way getInstance builds it, so scanning can
            // resume after a connect.
            if (central == null) {
                if (activity == null) {
                    central = new Centra();
                } else {
                    central = new Centra(activity);

                }

                central.delegate = _instance;
            }
            Log.e(TAG,"second call inside onConnect()");
            central.startScanPeripherals();
        }
        catch (Exception ex){
            Util.TRACE(ex.getMessage());
        }


        try {
            jo.put("id", id);
            jo.put("name", name);
            UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnConnect", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnect(String id)
    {
        // The id goes to Unity as plain text rather than JSON.
        UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnDisconnect", id);
    }

	// add info. called when new device was discovered

    @Override
    public void onDiscoverPeripheral(String name, String id, HashMap<String,Object> advertisementData, Double rssi,Float mDistance)
    {
        // advertisementData is not forwarded. Unity receives only id, name, rssi and distance;
        // with org.json, a null rssi or distance leaves that key out.
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", id);
            jo.put("name", name);
            jo.put("rssi", rssi);
            jo.put("distance", mDistance);

            UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnDiscoverPeripheral", jo.toString());
            Log.e(TAG, "onDiscoverPeripheral: peri " +jo);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "onDiscoverPeripheral: ex",e);
        }
    }

    // peripheral callbacks

    // called when new services are discovered
    @SuppressLint("NewApi")
    @Override
    public void onNewServices(Peripheral peripheral, String[] uuids)
    {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", peripheral.id);
            // The service UUIDs go to Unity as a JSON array under "idsService".
            jo.put("idsService", new JSONArray(uuids));
            UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnDiscoverServices", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // called when new characteristics are discovered
    @SuppressLint("NewApi")
    @Override
    public void onNewCharacteristics(Peripheral peripheral, String serviceUuid, String[] uuids, boolean[] canRead, boolean[] canWrite) {

        JSONObject jo = new JSONObject();
        try {
            JSONArray characters = new JSONArray();
            // canRead and canWrite are indexed with the same i as uuids, so they must be at least
            // as long. For example, uuids {"a"} with {true} and {false} produce
            // "characteristics":[{"id":"a","canRead":true,"canWrite":false}].
            for (int i = 0; i < uuids.length; i++)
            {
                JSONObject c = new JSONObject();
                c.put("id", uuids[i]);
                c.put("canRead", canRead[i]);
                c.put("canWrite", canWrite[i]);
                characters.put(c);
            }
            jo.put("id", peripheral.id);
            jo.put("idService", serviceUuid);
            jo.put("characteristics", characters);
            UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnDiscoverCharacteristics", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // called when new data arrived from the remote peripheral
    @SuppressLint("NewApi")
    @Override
    public void onNewCharacteristicData(Peripheral peripheral, String serviceUuid, String characteristicUuid, byte[] data) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", peripheral.id);
            jo.put("idService", serviceUuid);
            jo.put("idCharacteristic", characteristicUuid);
            // DEFAULT encoding wraps lines at 76 characters and ends with a newline, so the bytes
            // {0x01, 0x02} are sent as "AQI=\n".
            jo.put("data", Base64.encodeToString(data, Base64.DEFAULT));
            UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnNewData", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCharacteristicReadReady(Peripheral peripheral, String serviceUuid, String characteristicUuid) {
        // Sent once enabling notifications has succeeded on the peripheral, so Unity can expect
        // _OnNewData messages for that characteristic.
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", peripheral.id);
            jo.put("idService", serviceUuid);
            jo.put("idCharacteristic", characteristicUuid);
            UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnCharacteristicReadReady", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceConnected(String devicename, String address) {
        Util.TRACE("Device connected "+devicename +"("+address+")");

        // The simulator callbacks here report to Unity under their own simulator method names,
        // separate from the central-side events above.
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", address);
            jo.put("name", devicename);


            UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnConnectedToSimulator", jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceDisconnected(String address) {
        Util.TRACE("Device disconnected "+address);
        UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnDisconnectedFromSimulator", address);
    }

    @Override
    public void onDeviceReady(String address) {
        Util.TRACE("On device ready "+address);
        UnityPlayer.UnitySendMessage("_LibBluetooth", "_OnSimulatorReadyToSend", address);
    }

    public void onSettingsChanged(Configuration configuration)
    {
        // Sent to the "_LibBluetooth_Aux" object; the configuration's text is used as the method
        // name, and no message is passed.
        UnityPlayer.UnitySendMessage("_LibBluetooth_Aux",configuration.toString(),null);
    }

}
