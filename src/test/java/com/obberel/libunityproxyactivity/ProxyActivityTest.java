/*
 * Checks that ProxyActivity builds one CustomActivity for each manifest meta-data entry it can
 * load, points each at itself, and forwards every lifecycle callback to them in the order Android
 * delivers them. The static calls list is shared by all Recorder instances and outlives each run,
 * so the test clears it first.
 */
package com.obberel.libunityproxyactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.ixnoro.isparkle.Game;
import com.obberel.libwindpix.ObberelUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    static final List<String> calls = new ArrayList<>();

    /**
     * Records each forwarded callback; onCreate notes whether the inherited activity and context
     * fields are the same object, and the state callbacks write and read a level of 3 so the
     * restore proves the saved Bundle came back.
     */
    public static class Recorder extends CustomActivity {
        @Override protected void onCreate(Bundle b) { calls.add("onCreate " + (activity == context)); }
        @Override protected void onStart() { calls.add("onStart"); }
        @Override protected void onRestart() { calls.add("onRestart"); }
        @Override protected void onResume() { calls.add("onResume"); }
        @Override protected void onPause() { calls.add("onPause"); }
        @Override protected void onStop() { calls.add("onStop"); }
        @Override protected void onDestroy() { calls.add("onDestroy"); }
        @Override protected void onNewIntent(Intent i) { calls.add("onNewIntent " + i.getAction()); }
        @Override protected void onPostCreate(Bundle b) { calls.add("onPostCreate"); }
        @Override protected void onPostResume() { calls.add("onPostResume"); }
        @Override protected void onRestoreInstanceState(Bundle b) { calls.add("onRestoreInstanceState " + b.getInt("level")); }
        @Override protected void onSaveInstanceState(Bundle b) { calls.add("onSaveInstanceState"); b.putInt("level", 3); }
        @Override protected void onActivityResult(int request, int result, Intent data) { calls.add("onActivityResult " + request + " " + result); }
    }

    @Test
    public void createsEachCustomActivityNamedInTheManifestAndForwardsTheLifecycle() throws Exception {
        calls.clear();
        // The meta-data is edited before Game.launch so the entries are there when the proxy is
        // created.
        Bundle metaData = shadowOf(Game.app().getPackageManager())
                .getInternalMutablePackageInfo(Game.app().getPackageName()).applicationInfo.metaData;
        metaData.putString("CustomActivityRecorder", Recorder.class.getName());
        // An entry naming a class that does not exist must be skipped rather than stop the launch.
        metaData.putString("CustomActivityMissing", "com.example.NoSuchClass");

        ActivityController<ProxyActivity> game = Game.launch();
        ProxyActivity proxy = game.get();
        assertSame(proxy, UnityPlayer.currentActivity);
        // Two listeners: the Recorder and an ObberelUnityActivity, the missing class giving none.
        assertEquals(2, proxy.ClassListeners.size());
        for (CustomActivity listener : proxy.ClassListeners) {
            assertSame(proxy, listener.activity);
            assertTrue(listener instanceof Recorder || listener instanceof ObberelUnityActivity);
        }

        Bundle state = new Bundle();
        // saveInstanceState fills state, which restoreInstanceState then hands back, so the
        // recorder sees the level it stored.
        game.pause().saveInstanceState(state).stop().restart().restoreInstanceState(state)
                .resume().newIntent(new Intent("again"));
        // -1 is Activity.RESULT_OK; the request and result codes must reach the listener
        // unchanged.
        shadowOf(proxy).callOnActivityResult(7, -1, null);
        game.pause().stop().destroy();

        // The expected order includes onRestart before the second onStart, onPostCreate after the
        // first onStart and onPostResume after each onResume.
        assertEquals(Arrays.asList("onCreate true", "onStart", "onPostCreate", "onResume", "onPostResume",
                "onPause", "onSaveInstanceState", "onStop", "onRestart", "onStart", "onRestoreInstanceState 3",
                "onResume", "onPostResume", "onNewIntent again", "onActivityResult 7 -1", "onPause", "onStop", "onDestroy"), calls);
    }
}
