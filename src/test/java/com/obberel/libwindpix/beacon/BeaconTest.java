/*
 * Tests beacon region listening: regions the server returns are handed to the bound BeaconService,
 * kept in settings and scanned for in timed cycles. Simulated iBeacon advertisements make enter
 * and leave reports go to Unity and, rate-limited, to the server. The remaining tests check
 * iBeacon parsing, region keys of 32, 36 and 40 hex characters, and the distance estimate. Each
 * test seeds the device data an earlier session saved, then launches the game.
 */
package com.obberel.libwindpix.beacon;

import static com.ixnoro.isparkle.Game.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.SharedPreferences;

import com.ixnoro.isparkle.Game;
import com.obberel.libwindpix.ObberelUnity;
import com.obberel.libwindpix.Settings;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    static final String KEY = "app-key";
    static final String UUID = "e2c56db5dffb48d2b060d0f5a71096e0";
    /**
     * REGION is the UUID plus Major 500 as four hex digits, the 36-character form; OTHER_REGION is
     * a bare 32-character UUID.
     */
    static final String REGION = UUID + "01f4", OTHER_REGION = "f7826da64fa24e988024bc5b71e0893e";

    PushServer server;

    @Before
    public void launch() throws Exception {
        server = new PushServer(KEY, "project-7", null);
        // the device data that an earlier session kept
        prefs().edit().putString("lastUserInfo", "{\"key\":\"" + KEY + "\",\"token\":\"tok\",\"os\":\"Android\"}").commit();
        Game.launch();
    }

    @After
    public void stopServer() {
        Game.beaconService.listenBeaconRegions(new String[0]); // its scan cycle would go on into the next test
        server.stop();
    }

    static SharedPreferences prefs() {
        return Game.app().getSharedPreferences("com.obberel", 0);
    }

    // An iBeacon advertisement: flags, Apple's manufacturer data, UUID, Major, Minor, power.
    static byte[] iBeacon(String uuid, int major, int minor) {
        // 30 bytes: the 9-byte fixed prefix, 16 UUID bytes at 9 to 24, Major and Minor high byte
        // first at 25 to 28, and the power at 29; Major 500 gives 0x01 then 0xF4.
        byte[] record = new byte[30];
        byte[] prefix = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(prefix, 0, record, 0, 9);
        // Each pair of hex characters becomes one byte, so uuid must be 32 hex characters.
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return record;
    }

    static void advertise(byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The result has a signal of -70 from one fixed address and goes to every callback the
        // scanner holds, so it reaches the code only while a scan runs.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -70, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(1, result);
    }

    static boolean scanning() {
        // A scan is running while the scanner holds any callback.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    // Regions reach the bound service in the server's answer to the SDK's peer/info.
    void listenServerRegions(String... regions) throws Exception {
        // Regions go into the server's reply first; starting and registering then makes the SDK
        // ask for them, and the wait ends when the service holds that many.
        server.beaconRegions.addAll(Arrays.asList(regions));
        ObberelUnity.getInstance().StartWithServer(server.url(), KEY);
        ObberelUnity.getInstance().RegisterDevice();
        Game.waitFor(() -> Game.beaconService.beaconRegions.size() == regions.length);
    }

    @Test
    public void serverRegionsAreListenedKeptAndDropped() throws Exception {
        listenServerRegions(REGION, OTHER_REGION);
        assertTrue(scanning());
        // Both regions are in the filter and saved in the settings array, so a new service reads
        // them back.
        assertEquals(2, Game.beaconService.BC.Filter.NumRegions());
        assertEquals(2, new Settings(Game.app(), "com.obberel").GetArray("beaconRegions").length);

        BeaconService again = Robolectric.setupService(BeaconService.class);
        assertEquals(new HashSet<>(Arrays.asList(REGION, OTHER_REGION)), new HashSet<>(again.beaconRegions));
        // The second service's search is stopped so only the bound one keeps scanning.
        again.BC.StopSearch();

        // Listening to a list replaces the old one: REGION is dropped, not kept.
        Game.beaconService.listenBeaconRegions(new String[]{OTHER_REGION});
        assertEquals(Arrays.asList(OTHER_REGION), Game.beaconService.beaconRegions);
        assertEquals(1, Game.beaconService.BC.Filter.NumRegions());
        Game.beaconService.listenBeaconRegions(new String[0]);
        assertFalse(scanning());
    }

    @Test
    public void scanCyclesOneAtATimeUntilNoRegionIsListened() throws Exception {
        listenServerRegions(REGION);
        assertTrue(scanning());
        // A scan lasts BEACON_SEARCH_TIME seconds: half a second before its end it still runs,
        // then it stops.
        Thread.sleep(BeaconController.BEACON_SEARCH_TIME * 1000 - 500);
        assertTrue(scanning());
        Game.waitFor(() -> !scanning());
        long pause = System.currentTimeMillis();

        // a region added in the pause scans at once, in place of the pending scan
        Game.beaconService.listenBeaconRegions(new String[]{REGION, OTHER_REGION});
        assertTrue(scanning());
        Game.waitFor(() -> !scanning());
        // Up to one second past the time the pending scan was due, no scan runs, since the earlier
        // one took its place.
        Thread.sleep(pause + BeaconController.BEACON_WAIT_NEW_SEARCH * 1000 + 1000 - System.currentTimeMillis());
        assertFalse(scanning());

        Game.beaconService.listenBeaconRegions(new String[0]);
        // With no region, a whole search time passes with no scan.
        Thread.sleep(BeaconController.BEACON_SEARCH_TIME * 1000);
        assertFalse(scanning());
    }

    @Test
    public void beaconInARegionEntersItAndLeavesAfterTheTimeout() throws Exception {
        listenServerRegions(REGION, OTHER_REGION);
        // Major 500 falls in REGION, Major 501 in no region, and the other UUID in OTHER_REGION,
        // so two regions are entered.
        advertise(iBeacon(UUID, 500, 7));
        advertise(iBeacon(UUID, 501, 7));
        advertise(iBeacon(OTHER_REGION, 1, 1));
        long seen = System.currentTimeMillis();

        JSONObject entered = new JSONObject(unity("_LibObberel", "_onEnterBeaconRegion").get(0));
        assertEquals(UUID, entered.getString("UUID"));
        assertEquals(500, entered.getInt("Major"));
        // REGION has no Minor, so the enter report has none.
        assertFalse(entered.has("Minor"));
        assertEquals(2, unity("_LibObberel", "_onEnterBeaconRegion").size());
        Game.waitFor(() -> !server.peerAdds.isEmpty());
        // The server gets the prefix i for entering and o for leaving, followed by the region key.
        assertEquals("i" + REGION, server.peerAdds.get(0).getString("beacon"));
        Game.pass(11000); // reports go at most once in ten seconds, the next when they end
        Game.waitFor(() -> server.peerAdds.size() == 2);
        assertEquals("i" + OTHER_REGION, server.peerAdds.get(1).getString("beacon"));

        // One second before BEACON_TIMEOUT has passed since the beacons were seen, no region has
        // been left; both leave soon after.
        Thread.sleep(seen + BeaconController.BEACON_TIMEOUT * 1000 - 1000 - System.currentTimeMillis());
        assertTrue(unity("_LibObberel", "_onLeaveBeaconRegion").isEmpty());
        Game.waitFor(() -> unity("_LibObberel", "_onLeaveBeaconRegion").size() == 2);
        Game.waitFor(() -> server.peerAdds.size() == 3);
        Game.pass(11000);
        Game.waitFor(() -> server.peerAdds.size() == 4);
        // The two leave reports may come in either order.
        assertEquals(new HashSet<>(Arrays.asList("o" + REGION, "o" + OTHER_REGION)), new HashSet<>(Arrays.asList(
                server.peerAdds.get(2).getString("beacon"), server.peerAdds.get(3).getString("beacon"))));
    }

    @Test
    public void withNoBoundClientTheServiceReportsToTheServerAndTakesItsRegions() throws Exception {
        // The service alone reads the server URL and the saved device data, so its report carries
        // the saved token.
        prefs().edit().putString("serverURL", server.url()).commit();
        server.beaconRegions.addAll(Arrays.asList(REGION, OTHER_REGION));
        BeaconService alone = Robolectric.setupService(BeaconService.class);
        alone.listenBeaconRegions(new String[]{REGION});

        advertise(iBeacon(UUID, 500, 9));
        Game.waitFor(() -> !server.peerAdds.isEmpty());
        assertEquals("i" + REGION, server.peerAdds.get(0).getString("beacon"));
        assertEquals("tok", server.peerAdds.get(0).getString("token"));
        // The server's reply to the report replaces the one listened region with both, and Unity
        // hears nothing since no client is bound.
        Game.waitFor(() -> alone.beaconRegions.size() == 2);
        assertTrue(unity("_LibObberel", "_onEnterBeaconRegion").isEmpty());
        alone.listenBeaconRegions(new String[0]);
    }

    @Test
    public void iBeaconAdvertisementsAreParsedAndOthersAreNot() {
        // Minor 0xffff reads back as 65535, so Major and Minor are unsigned; the entire key is the
        // UUID plus Major and Minor as four lowercase hex digits each.
        IBeacon beacon = IBeacon.parseHEX(iBeacon(UUID, 500, 0xffff));
        assertEquals(UUID, beacon.UUID);
        assertEquals(500, beacon.Major);
        assertEquals(65535, beacon.Minor);
        assertEquals(-59, beacon.Power);
        assertEquals(UUID + "01f4ffff", beacon.GetEntireUUID());

        // A record one byte short, a changed byte in the prefix, or null all give null rather than
        // throwing.
        assertNull(IBeacon.parseHEX(Arrays.copyOf(iBeacon(UUID, 1, 1), 29)));
        byte[] notApple = iBeacon(UUID, 1, 1);
        notApple[7] = 0x03;
        assertNull(IBeacon.parseHEX(notApple));
        assertNull(IBeacon.parseHEX(null));
    }

    @Test
    public void regionKeysAndStringsOf32And36And40Characters() {
        BeaconsFilter filter = new BeaconsFilter();
        // -1 leaves Major or Minor out of the key; 10 becomes 000a.
        assertEquals(UUID, filter.GetEntireUUID(UUID, -1, -1));
        assertEquals(UUID + "000a", filter.GetEntireUUID(UUID, 10, -1));
        assertEquals(UUID + "000a0002", new BeaconRegion(UUID, 10, 2).GetEntireUUID());
        assertEquals(UUID + "000a", new BeaconRegion(UUID, 10).GetEntireUUID());

        BeaconController controller = new BeaconController();
        // Keys are stored in lower case, and a 40-character key is split into UUID, Major and
        // Minor.
        controller.ListenRegions(new java.util.ArrayList<>(Arrays.asList(UUID.toUpperCase(), UUID + "000a", UUID + "000a0002")));
        assertEquals(new HashSet<>(Arrays.asList(UUID, UUID + "000a", UUID + "000a0002")), controller.Filter.BeaconRegions.keySet());
        assertEquals(2, controller.Filter.BeaconRegions.get(UUID + "000a0002").Minor);

        // Stopping every region leaves the filter empty and the search off.
        controller.StopListenRegions(new java.util.ArrayList<>(Arrays.asList(UUID, UUID + "000a", UUID + "000a0002")));
        assertEquals(0, controller.Filter.NumRegions());
        assertFalse(controller.Searching);

        // Without Bluetooth support the controller reports Bluetooth unavailable.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a device with no Bluetooth
        assertFalse(new BeaconController().Bluetooth.isBluetoothAvailable());
    }

    @Test
    public void distanceFollowsTheSignalAgainstThePower() {
        Beacon beacon = new Beacon();
        beacon.Power = -59;
        // With no Rssi set the distance is -1.
        assertEquals(-1, beacon.GetDistance(), 0);
        beacon.Rssi = -70;
        // A signal weaker than the power gives a distance above 1, a stronger one a distance below
        // 1.
        assertEquals(3.47, beacon.GetDistance(), 0.001);
        beacon.Rssi = -50;
        assertEquals(0.19, beacon.GetDistance(), 0.001);
    }
}
