package com.ixnoro.isparkle;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.Manifest;

import com.ixnoro.libbluetooth.LibBluetooth;
import com.ixnoro.libmusic.LibMusic;
import com.obberel.libwindpix.ObberelUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pushserver.PushServer;

/**
 * The start: the game launched from its manifest, then Unity's part: the push SDK at the
 * push-server stand-in, a device registration, a Bluetooth scan and the song list. Prints what
 * Unity receives. Run it with: mvn test -Dtest=Example (mvn test leaves it out)
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        PushServer server = new PushServer("demo-app-key", "demo-project", null);
        Game.launch();

        ObberelUnity.getInstance().StartWithServer(server.url(), "demo-app-key");
        ObberelUnity.getInstance().RegisterDevice();
        Game.waitFor(() -> shadowOf(Game.app()).peekNextStartedService() != null);
        Game.runStartedServices();
        Game.waitFor(() -> !server.peers.isEmpty());

        // the player grants location and has Bluetooth and GPS on; a device advertises nearby
        shadowOf(Game.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) Game.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = ((BluetoothManager) Game.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        LibBluetooth.getInstance().startScanPeripherals();
        ScanResult device = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), null, -60, 0);
        for (Object callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            ((android.bluetooth.le.ScanCallback) callback).onScanResult(0, device);

        // the phone's media store holds two songs
        Game.mediaStore(new Object[]{2, "Sparkle", "The Band", "/sdcard/Music/sparkle.mp3"},
                new Object[]{1, "Intro", "The Band", "/sdcard/Music/intro.mp3"});
        System.out.println("song list: " + LibMusic.getInstance().getSongList());

        System.out.println("\n== what Unity received ==");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) System.out.println(item.msg);
        server.stop();
    }
}
