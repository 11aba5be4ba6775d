/*
 * Tests LibBluetooth, the CentralLollipop scanner, the peripheral simulator and the dialog helpers
 * under Robolectric. Before each test, Game.launch resets the plug-ins' statics and starts the
 * game's ProxyActivity. Each test drives the platform through Robolectric shadows: the location
 * permission, the GPS provider, the adapter state, scan callbacks and GATT callbacks. It then
 * reads what reached Unity through Game.unity, which picks payloads out of the "Unity" log by
 * object and method name. Helpers build the shared states: ready() for a player able to scan,
 * advertise() for a nearby device, and connected() for a device whose GATT link is up.
 */
package com.ixnoro.libbluetooth;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.ixnoro.isparkle.Game.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Base64;

import com.ixnoro.isparkle.Game;
import com.ixnoro.libbluetooth.utils.Configuration;
import com.ixnoro.libbluetooth.utils.DialogAlpha;
import com.ixnoro.libbluetooth.utils.PlayerPrefs;
import com.obberel.libunityproxyactivity.ProxyActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class LibBluetoothTest {
    /**
     * DEVICE is the address most tests connect to; OTHER is a second one used to check scan
     * filtering, a failed connection, and the central that joins the simulator.
     */
    static final String DEVICE = "00:11:22:33:44:55", OTHER = "66:77:88:99:AA:BB";
    /**
     * Standard UUIDs built on the Bluetooth base UUID; CONFIG, 0x2902, is the client
     * characteristic configuration descriptor, where a central writes ENABLE_NOTIFICATION_VALUE to
     * subscribe.
     */
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID CHAR = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    ActivityController<ProxyActivity> launched;
    ProxyActivity game;
    BluetoothAdapter adapter;

    /**
     * Launching again before each test keeps singletons, receivers, dialogs and connections from
     * passing from one test into the next.
     */
    @Before
    public void launch() throws Exception {
        launched = Game.launch();
        game = launched.get();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    // A player who granted location and has Bluetooth and GPS on.
    LibBluetooth ready() {
        shadowOf(Game.app()).grantPermissions(ACCESS_FINE_LOCATION);
        gps(true);
        shadowOf(adapter).setEnabled(true);
        LibBluetooth lib = LibBluetooth.getInstance();
        // Runs whatever the instance queued on the main looper, so the test starts from a settled
        // state.
        Game.idle();
        return lib;
    }

    void gps(boolean on) {
        shadowOf((LocationManager) Game.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Delivers one result, with rssi -60, to each registered scan callback; with no scan running
     * there is no callback and nothing is delivered.
     */
    void advertise(String address) {
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice(address), null, -60, 0));
    }

    /**
     * The broadcast carries no EXTRA_STATE; the new state is set only on the adapter's shadow, and
     * idle then runs what the receiver posted.
     */
    void bluetooth(int state) {
        shadowOf(adapter).setState(state);
        Game.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        Game.idle();
    }

    /**
     * Idles first so a dialog posted to the looper exists; returns null when none was created
     * since the last ShadowAlertDialog.reset.
     */
    static AlertDialog dialog() {
        Game.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * True while any callback is still registered with the LE scanner, meaning a scan was started
     * and not stopped.
     */
    boolean scanning() {
        return !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    // A discovered device whose GATT has connected.
    BluetoothGatt connected(LibBluetooth lib) {
        // Advertises first so the library has seen the address before connect is called.
        advertise(DEVICE);
        lib.connect(DEVICE);
        BluetoothDevice device = adapter.getRemoteDevice(DEVICE);
        // Reports a successful connection on the device's shadow; idling lets the library's
        // connection callback run.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Game.idle();
        // The first GATT opened for the device is the library's connection; a reconnect opens a
        // second one at index 1.
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /**
     * One primary service holding one characteristic with the given properties, plus a writable
     * CONFIG descriptor so notifications can be turned on.
     */
    static BluetoothGattService service(int properties) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHAR, properties, 0);
        c.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return service;
    }

    @Test
    public void startRegistersForBluetoothAsksForLocationAndShowsTheDialogWhenBluetoothIsOff() {
        shadowOf(adapter).setEnabled(false);
        LibBluetooth.getInstance(null); // Unity's activity stands in for the one not given

        // Starting the library asks for fine location on the game activity; only the first
        // permission of the last request is checked.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(shadowOf(Game.app()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
        // With Bluetooth off, the blu_loc_not dialog is already showing once the looper idles.
        assertTrue(dialog().isShowing());
        assertEquals(Game.app().getString(R.string.blu_loc_not), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void scanReportsEveryDeviceToUnityAndStops() throws Exception {
        LibBluetooth lib = ready();
        assertTrue(lib.startScanPeripherals());
        advertise(DEVICE);
        advertise(OTHER);

        // Each advertised address gives one discovery, in the order advertised, so the first
        // payload belongs to DEVICE and carries id, name, rssi and distance.
        assertEquals(2, unity("_LibBluetooth", "_OnDiscoverPeripheral").size());
        JSONObject found = new JSONObject(unity("_LibBluetooth", "_OnDiscoverPeripheral").get(0));
        assertEquals(DEVICE, found.getString("id"));
        assertTrue(found.has("name") && found.has("rssi") && found.has("distance"));
        lib.stopScanningPeripherals();
        // Stopping removes the scan callback from the LE scanner.
        assertFalse(scanning());
    }

    @Test
    public void scanWithBluetoothOffStartsNothingAndWithGpsOffShowsTheDialog() {
        LibBluetooth lib = ready();
        lib.stopScanningPeripherals();
        shadowOf(adapter).setEnabled(false);
        // With the adapter disabled, startScanPeripherals returns false and registers no scan
        // callback.
        assertFalse(lib.startScanPeripherals());
        assertFalse(scanning());

        shadowOf(adapter).setEnabled(true);
        gps(false);
        // Clears the earlier dialog, so dialog() can only return one that this start created, the
        // one expected for GPS being off.
        ShadowAlertDialog.reset();
        lib.startScanPeripherals();
        assertFalse(scanning());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void scanForOneDeviceReportsThatAddressAlone() throws Exception {
        LibBluetooth lib = ready();
        assertTrue(lib.startScanPeripheral(OTHER));
        advertise(DEVICE);
        advertise(OTHER);

        // Only OTHER passes the address filter given to startScanPeripheral; the result for DEVICE
        // is dropped.
        assertEquals(1, unity("_LibBluetooth", "_OnDiscoverPeripheral").size());
        assertEquals(OTHER, new JSONObject(unity("_LibBluetooth", "_OnDiscoverPeripheral").get(0)).getString("id"));
    }

    @Test
    public void olderCentralScansOnceBluetoothIsOnAndAsksForItWithoutAnAdapter() {
        shadowOf(Game.app()).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(adapter).setEnabled(false);
        // CentralLollipop is built on its own, apart from LibBluetooth, with location granted; it
        // fails while the adapter is off and scans once it is on.
        CentralLollipop central = new CentralLollipop();
        assertFalse(central.startScanPeripheral(DEVICE));
        shadowOf(adapter).setEnabled(true);
        assertTrue(central.startScanPeripheral(DEVICE));
        assertTrue(scanning());

        // Once Bluetooth is reported as unsupported, starting a scan returns false and starts
        // ACTION_REQUEST_ENABLE on the game activity.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(new CentralLollipop().startScanPeripherals());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void connectTellsUnityAndScansAgainThenDisconnects() throws Exception {
        LibBluetooth lib = ready();
        lib.startScanPeripherals();
        BluetoothGatt gatt = connected(lib);
        BluetoothDevice device = adapter.getRemoteDevice(DEVICE);
        lib.connect(DEVICE); // already connected: no second connection
        // A second connect to an already connected address opens no second GATT.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());

        assertEquals(DEVICE, new JSONObject(unity("_LibBluetooth", "_OnConnect").get(0)).getString("id"));
        // The scan started before connecting is still running after the connection.
        assertTrue(scanning());
        lib.disconnect(DEVICE);
        // The disconnection reaches the library by calling its GATT callback directly, with status
        // 0.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Collections.singletonList(DEVICE), unity("_LibBluetooth", "_OnDisconnect"));
        lib.connect(DEVICE); // the player connects again at once
        // After 600 ms the first GATT is closed, while the one opened by the reconnect stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(shadowOf(shadowOf(device).getBluetoothGatts().get(1)).isClosed());

        // a device that can't be reached: its connection fails and is closed all the same
        advertise(OTHER);
        lib.connect(OTHER);
        // A failed connection is reported as GATT_FAILURE with STATE_DISCONNECTED; 600 ms later
        // its GATT is closed as well.
        shadowOf(adapter.getRemoteDevice(OTHER)).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(shadowOf(adapter.getRemoteDevice(OTHER)).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void servicesAndCharacteristicsReachUnity() throws Exception {
        LibBluetooth lib = ready();
        BluetoothGatt gatt = connected(lib);
        shadowOf(gatt).addDiscoverableService(service(BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        // A second service with a random UUID, so the full scan lists two services and the
        // single-service scan can be told apart from it.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), 0));

        lib.scanServices(DEVICE);
        Game.idle();
        // The first _OnDiscoverServices payload comes from scanServices and lists both services;
        // the second, from scanService, lists only SERVICE.
        assertEquals(2, new JSONObject(unity("_LibBluetooth", "_OnDiscoverServices").get(0)).getJSONArray("idsService").length());
        lib.scanService(DEVICE, SERVICE.toString());
        Game.idle();
        JSONArray one = new JSONObject(unity("_LibBluetooth", "_OnDiscoverServices").get(1)).getJSONArray("idsService");
        assertEquals(SERVICE.toString(), one.getString(0));
        assertEquals(1, one.length());

        // Both the whole-service scan and the single-characteristic scan report the one NOTIFY
        // characteristic as readable and not writable, giving two payloads in all.
        lib.scanCharacteristics(DEVICE, SERVICE.toString());
        lib.scanCharacteristic(DEVICE, SERVICE.toString(), CHAR.toString());
        for (String payload : unity("_LibBluetooth", "_OnDiscoverCharacteristics")) {
            JSONObject c = new JSONObject(payload).getJSONArray("characteristics").getJSONObject(0);
            assertEquals(CHAR.toString(), c.getString("id"));
            assertTrue(c.getBoolean("canRead"));
            assertFalse(c.getBoolean("canWrite"));
        }
        assertEquals(2, unity("_LibBluetooth", "_OnDiscoverCharacteristics").size());
    }

    @Test
    public void writeSendsTheDecodedBytesAndIgnoresUnknownPeripherals() {
        LibBluetooth lib = ready();
        BluetoothGatt gatt = connected(lib);
        shadowOf(gatt).addDiscoverableService(service(BluetoothGattCharacteristic.PROPERTY_WRITE));
        // Services are discovered on the GATT first, so the characteristic exists when writeData
        // looks it up.
        gatt.discoverServices();
        Game.idle();

        // The data goes in as Base64 with flags 0 and must reach the GATT as the raw bytes 1, 2,
        // 3.
        lib.writeData(DEVICE, SERVICE.toString(), CHAR.toString(), Base64.encodeToString(new byte[]{1, 2, 3}, 0));
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        // OTHER was never connected; the call must return without throwing, and nothing more is
        // checked.
        lib.writeData(OTHER, SERVICE.toString(), CHAR.toString(), "AQ==");
    }

    @Test
    public void receiveTurnsOnNotificationsAndForwardsEachNewValue() throws Exception {
        LibBluetooth lib = ready();
        BluetoothGatt gatt = connected(lib);
        BluetoothGattService service = service(BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // A read-only characteristic with no CONFIG descriptor, to check that receiveData on it
        // sends Unity no ready message.
        BluetoothGattCharacteristic readOnly = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        service.addCharacteristic(readOnly);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        Game.idle();

        lib.receiveData(DEVICE, SERVICE.toString(), CHAR.toString());
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(CHAR);
        // receiveData has set ENABLE_NOTIFICATION_VALUE on the CONFIG descriptor; after idling,
        // Unity has received exactly one _OnCharacteristicReadReady.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c.getDescriptor(CONFIG).getValue());
        Game.idle();
        assertEquals(1, unity("_LibBluetooth", "_OnCharacteristicReadReady").size());
        lib.receiveData(DEVICE, SERVICE.toString(), readOnly.getUuid().toString()); // it has no descriptor to write
        // A descriptor write reported as failed must not add a second ready message.
        shadowOf(gatt).getGattCallback().onDescriptorWrite(gatt, c.getDescriptor(CONFIG), BluetoothGatt.GATT_FAILURE);
        assertEquals(1, unity("_LibBluetooth", "_OnCharacteristicReadReady").size());

        c.setValue(new byte[]{9, 8});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        // CQg= is the Base64 of the bytes 9 and 8; trim allows for a trailing line break after the
        // encoded text.
        assertEquals("CQg=", new JSONObject(unity("_LibBluetooth", "_OnNewData").get(0)).getString("data").trim());
    }

    @Test
    public void peripheralSimulatorServesACentral() throws Exception {
        LibBluetooth lib = ready();
        adapter.setName("Pixel"); // a phone's name, short enough for the advertisement
        lib.startPeripheralSimulator(SERVICE.toString(), CHAR.toString());
        Game.idle();
        // The simulator is held in a private field, so reflection reads it to reach its GATT
        // server, advertiser and characteristic.
        java.lang.reflect.Field field = LibBluetooth.class.getDeclaredField("simulator");
        field.setAccessible(true);
        PeripheralSimulator simulator = (PeripheralSimulator) field.get(lib);
        BluetoothGattServer server = simulator.bluetoothGattServer;
        // Starting the simulator leaves exactly one advertisement running, and its characteristic
        // offers NOTIFY with a CONFIG descriptor.
        assertEquals(1, shadowOf(simulator.bluetoothLeAdvertiser).getAdvertisementRequestCount());
        assertNotNull(server.getService(SERVICE).getCharacteristic(CHAR).getDescriptor(CONFIG));
        assertTrue((server.getService(SERVICE).getCharacteristic(CHAR).getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0);

        BluetoothDevice central = adapter.getRemoteDevice(OTHER);
        shadowOf(server).notifyConnection(central);
        assertEquals(OTHER, new JSONObject(unity("_LibBluetooth", "_OnConnectedToSimulator").get(0)).getString("id"));
        // The central subscribes by writing ENABLE_NOTIFICATION_VALUE to CONFIG, with request id
        // 1, not prepared, response needed, offset 0.
        shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(central, 1,
                simulator.characteristic.getDescriptor(CONFIG), false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        assertEquals(Collections.singletonList(OTHER), unity("_LibBluetooth", "_OnSimulatorReadyToSend"));
        // BQY= is the Base64 of the bytes 5 and 6, which become the characteristic's value.
        lib.writeToSimulator("BQY=");
        assertArrayEquals(new byte[]{5, 6}, simulator.characteristic.getValue());
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(central, 2, 0, simulator.characteristic);
        // The response to the read request, second in the server's list, carries the stored bytes
        // 5 and 6.
        assertArrayEquals(new byte[]{5, 6}, shadowOf(server).getResponses().get(1));
        shadowOf(server).notifyDisconnection(central);
        assertEquals(Collections.singletonList(OTHER), unity("_LibBluetooth", "_OnDisconnectedFromSimulator"));

        lib.stopSimulator();
        // Stopping closes the GATT server and leaves no advertisement running.
        assertTrue(shadowOf(server).isClosed());
        assertEquals(0, shadowOf(simulator.bluetoothLeAdvertiser).getAdvertisementRequestCount());
    }

    @Test
    public void bluetoothOffTellsUnityAndShowsTheDialogAndOnScansAgain() {
        LibBluetooth lib = ready();
        lib.stopScanningPeripherals();
        // STATE_OFF reaches Unity at once, but the dialog shows only after a delay, so the looper
        // is moved on 600 ms.
        bluetooth(BluetoothAdapter.STATE_OFF);
        assertEquals(1, unity("_LibBluetooth", "_OnBluetoothOff").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(dialog().isShowing());

        // STATE_ON tells Unity, restarts the scan that was stopped above and hides the dialog.
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(1, unity("_LibBluetooth", "_OnBluetoothOn").size());
        assertTrue(scanning());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void bluetoothTurnedBackOnBeforeTheDelayShowsNoDialog() {
        ready();
        bluetooth(BluetoothAdapter.STATE_OFF);
        // Bluetooth turning on again within the delay leaves no dialog created at all.
        bluetooth(BluetoothAdapter.STATE_TURNING_ON);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(dialog());
    }

    @Test
    public void dialogButtonTurnsBluetoothOnAndOpensLocationSettings() throws Exception {
        LibBluetooth lib = ready();
        shadowOf(adapter).setEnabled(false);
        gps(false);
        shadowOf(Game.app()).grantPermissions("android.permission.BLUETOOTH_ADMIN");
        Centra.disengageBluetoothLock();

        lib.showBlueToothLocationDialog();
        AlertDialog dialog = dialog();
        assertEquals(Game.app().getString(R.string.blu_loc_not_positive_btn),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Pressing the positive button is checked to turn the adapter on, open the location source
        // settings and close the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertTrue(adapter.isEnabled());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
        assertFalse(dialog.isShowing());

        // Showing and dismissing can also be called directly, and both act on the dialog that
        // dialog() returns.
        lib.showBlueToothLocationDialog();
        assertTrue(dialog().isShowing());
        lib.dismissBlueToothLocationDialog();
        assertFalse(dialog().isShowing());

        // DialogAlpha keeps configurations by id; showing id 2 hides the dialog already shown for
        // id 1.
        DialogAlpha dialogs = new DialogAlpha(null);
        dialogs.addConfig(1, new DialogAlpha.Configuration.Builder().setBody("one").build(game));
        dialogs.addConfig(2, new DialogAlpha.Configuration.Builder().setBody("two").build(game));
        dialogs.show(1);
        AlertDialog first = dialog();
        dialogs.show(2);
        assertFalse(first.isShowing());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void locationProviderChangesShowTheDialogOrScanOrAskForPermission() {
        LibBluetooth lib = ready();
        lib.stopScanningPeripherals();
        Intent changed = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);

        gps(false);
        Game.app().sendBroadcast(changed);
        // With GPS off, a providers change shows the dialog; with GPS back on, the next change
        // hides it and starts a scan.
        assertTrue(dialog().isShowing());
        gps(true);
        Game.app().sendBroadcast(changed);
        assertFalse(dialog().isShowing());
        assertTrue(scanning());

        shadowOf(Game.app()).denyPermissions(ACCESS_FINE_LOCATION);
        shadowOf(game).getLastRequestedPermission();
        Game.app().sendBroadcast(changed);
        Game.idle();
        // With location denied, a providers change asks for ACCESS_FINE_LOCATION again through the
        // game activity.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);

        // The location receiver follows the activity: it is removed on stop and added again on
        // resume. After destroy, neither it nor the Bluetooth state receiver is registered.
        launched.pause().stop();
        assertFalse(shadowOf(Game.app()).hasReceiverForIntent(changed));
        launched.restart().resume();
        assertTrue(shadowOf(Game.app()).hasReceiverForIntent(changed));
        launched.pause().stop().destroy();
        assertFalse(shadowOf(Game.app()).hasReceiverForIntent(changed));
        assertFalse(shadowOf(Game.app()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void forceGpsCheckIsStoredAndSettingsChangesReachUnity() {
        LibBluetooth lib = ready();
        lib.forceGpsCheck(true);
        // The forced GPS check is stored in PlayerPrefs under KEY_GPS_FORCE, read back with the
        // game as context.
        assertTrue(PlayerPrefs.getBoolean(game, PlayerPrefs.KeySet.KEY_GPS_FORCE));

        Configuration configuration = new Configuration();
        configuration.bluetooth = true;
        lib.onSettingsChanged(configuration);
        // The settings JSON stands where Game.unity expects a method name, so the payload that
        // follows it is the text null.
        assertEquals(Arrays.asList("null"), unity("_LibBluetooth_Aux", "{\"bluetooth\":true}"));
    }
}
