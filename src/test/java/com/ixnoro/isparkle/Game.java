package com.ixnoro.isparkle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import com.obberel.libunityproxyactivity.ProxyActivity;
import com.obberel.libwindpix.beacon.BeaconService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's launch as a person would do it, under Robolectric: the plug-ins' singletons start
 * empty, BeaconService's binder is handed to the SDK's bind, and ProxyActivity is started from the
 * manifest's launch intent. Also the parts Robolectric leaves undone: running started services,
 * and waiting for the push server's replies.
 */
public final class Game {
    public static BeaconService beaconService;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ActivityController<ProxyActivity> launch() throws Exception {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Launches the game with this intent, such as a notification's. */
    public static ActivityController<ProxyActivity> launch(Intent launch) throws Exception {
        resetStatics();
        beaconService = Robolectric.setupService(BeaconService.class);
        Intent bind = new Intent(app(), BeaconService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app(), BeaconService.class), beaconService.onBind(bind));
        ActivityController<ProxyActivity> game = Robolectric.buildActivity(ProxyActivity.class, launch).setup();
        runStartedServices();
        return game;
    }

    /** The media store's songs (id, title, artist, path), as the system's provider would give them. */
    public static void mediaStore(Object[]... songs) {
        Songs.rows = songs;
        Robolectric.setupContentProvider(Songs.class, MediaStore.AUTHORITY);
    }

    public static class Songs extends ContentProvider {
        static Object[][] rows;

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA});
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Runs each service that was started, as the system would; the bound BeaconService already runs. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == BeaconService.class) continue;
            if (IntentService.class.isAssignableFrom(type))
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            else
                Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1).destroy();
        }
        idle();
    }

    /** The payloads that Unity's object received for this method, in order. */
    public static List<String> unity(String object, String method) {
        List<String> payloads = new ArrayList<>();
        String prefix = object + " " + method + " ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.startsWith(prefix)) payloads.add(item.msg.substring(prefix.length()));
        return payloads;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much time pass, in step, on the clock and on the main looper's. */
    public static void pass(long millis) throws InterruptedException {
        for (long step = 100; millis > 0; millis -= step) {
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    /** Idles the main looper until the condition holds, for what comes back from another thread. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
        }
    }

    // Robolectric keeps a class's statics from one test to the next in the same sandbox.
    private static void resetStatics() {
        String[] classes = {"com.ixnoro.libbluetooth.LibBluetooth", "com.ixnoro.libbluetooth.Centra",
                "com.ixnoro.libmusic.LibMusic", "com.obberel.libwindpix.Obberel", "com.obberel.libwindpix.ObberelUnity",
                "com.obberel.libwindpix.ServerProtocol", "com.obberel.libwindpix.gcm.Gcm"};
        try {
            for (String name : classes)
                for (Field field : Class.forName(name).getDeclaredFields())
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && !field.getType().isPrimitive() && field.getType() != String.class) {
                        field.setAccessible(true);
                        if (field.get(null) instanceof Collection) ((Collection<?>) field.get(null)).clear();
                        else field.set(null, field.getType() == Boolean.class ? Boolean.FALSE : null);
                    }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
