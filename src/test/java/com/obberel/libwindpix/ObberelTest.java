/*
 * Runs the push SDK end to end against a local PushServer built with one app key and one project:
 * starting the SDK from Unity, its settings in the com.obberel preferences, device registration,
 * rate-limited device data, unregistering, messages received with the game in front or behind, the
 * older GCM path and the web view overlay. Each test starts a fresh server and launches the game,
 * and the server is stopped after it. Messages enter through deliver, which runs the listener
 * service the way GCM does. Results are read back as Unity messages, shadow notifications, started
 * activities, overlay windows and the requests the server recorded.
 */
package com.obberel.libwindpix;

import static com.ixnoro.isparkle.Game.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ixnoro.isparkle.Game;
import com.ixnoro.languagelib.MainActivity;
import com.obberel.libunityproxyactivity.ProxyActivity;
import com.obberel.libwindpix.gcm.Gcm;
import com.obberel.libwindpix.gcm.WPGcmListenerService;
import com.obberel.libwindpix.notification.Notifications;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class ObberelTest {
    /**
     * The key the server is built with; a different key such as unknown-key is refused.
     */
    static final String KEY = "app-key";

    PushServer server;
    ActivityController<ProxyActivity> launched;

    @Before
    public void launch() throws Exception {
        // project-7 is the project id that registration later stores in the preferences.
        server = new PushServer(KEY, "project-7", Game.app().getCacheDir());
        launched = Game.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The SDK's own preferences file, where the app key, server URL, project id and token are
     * kept.
     */
    static SharedPreferences settings() {
        return Game.app().getSharedPreferences("com.obberel", 0);
    }

    /**
     * alert is put into the JSON text as is, so it must hold no quote or backslash; every message
     * built here has id m1 unless changed.
     */
    static Bundle message(String alert) {
        Bundle message = new Bundle();
        message.putString("message", "{\"alert\":\"" + alert + "\"}");
        message.putString("id", "m1");
        return message;
    }

    // GCM hands the message to the app's listener service.
    static void deliver(Bundle message) {
        // from names the server's project as the sender; after the service runs, Game.idle runs
        // the work it posted to the main thread.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message).putExtra("from", "project-7");
        Robolectric.buildService(WPGcmListenerService.class, intent).create().startCommand(0, 1).destroy();
        Game.idle();
    }

    // The web view overlays over the game's own window.
    static List<View> overlays() {
        // Only TYPE_TOAST windows count, which keeps the game's own windows out; the list keeps
        // the order in which the window manager holds them.
        ShadowWindowManagerImpl windows = Shadow.extract(Game.app().getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windows.getViews())
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_TOAST) overlays.add(view);
        return overlays;
    }

    static ShadowWebView web(View overlay) {
        // Each overlay holds a frame whose first child is the WebView; its second child is the
        // close button clicked further down.
        return shadowOf((WebView) ((ViewGroup) ((ViewGroup) overlay).getChildAt(0)).getChildAt(0));
    }

    /**
     * Registering starts a service that Robolectric does not run by itself, so the helper waits
     * for it to be queued, runs it, then waits for the device to reach the server.
     */
    void register() throws Exception {
        ObberelUnity.getInstance().RegisterDevice();
        Game.waitFor(() -> shadowOf(Game.app()).peekNextStartedService() != null);
        Game.runStartedServices();
        Game.waitFor(() -> !server.peerAdds.isEmpty());
    }

    @Test
    public void launchQueuesNotificationsUntilUnityStartsTheSdk() throws Exception {
        // The game runs but Unity has not started the SDK, so the message is held back.
        deliver(message("Welcome"));
        assertTrue(unity("_LibObberel", "_onReceiveRemoteNotification").isEmpty());

        // Starting the SDK hands over the held message and stores the key and URL that Unity gave.
        ObberelUnity.getInstance().StartWithServer(server.url(), KEY);
        assertEquals("Welcome", new JSONObject(unity("_LibObberel", "_onReceiveRemoteNotification").get(0)).getString("message"));
        assertEquals(KEY, settings().getString("appKey", null));
        assertEquals(server.url(), settings().getString("serverURL", null));
    }

    @Test
    public void relaunchKeepsTheServerAndKeyThatUnityGaveOverTheDefaults() throws Exception {
        ObberelUnity.getInstance().StartWithServer(server.url(), KEY);
        // A second launch must not reset the URL or key to the built-in defaults.
        Game.launch();
        assertEquals(server.url(), ServerProtocol.getInstance().URL);
        assertEquals(KEY, settings().getString("appKey", null));
    }

    @Test
    public void pushServerFailuresReachOnError() throws Exception {
        List<String> errors = new ArrayList<>();
        ClientConnection.CallBack callBack = new ClientConnection.CallBack() {
            @Override public void OnSuccess(JSONObject result) { errors.add("success " + result); }
            @Override public void OnError(String error) { errors.add(error); }
        };
        // An unknown path is answered, so the error is the HTTP status as text.
        ClientConnection.POST_JSON(server.url() + "/no/such/path", new JSONObject(), null, callBack);
        Game.waitFor(() -> errors.size() == 1);
        assertEquals("HTTP 404", errors.get(0));
        // With the server stopped the connection itself fails, and the exception's name reaches
        // OnError.
        server.stop();
        ClientConnection.POST_JSON(server.url() + "/peer/info", new JSONObject(), null, callBack);
        Game.waitFor(() -> errors.size() == 2);
        assertTrue(errors.get(1), errors.get(1).contains("ConnectException"));
    }

    @Test
    public void coldStartHandsTheQueueToUnityWithNoKey() throws Exception {
        deliver(message("Welcome"));
        // A cold start with no StartWithServer call still passes the queued message on, and the
        // stored app key is the fixed default.
        ObberelUnity.ColdStart(launched.get());
        assertEquals(1, unity("_LibObberel", "_onReceiveRemoteNotification").size());
        assertEquals("XXXXXXXXXXXXXXXXXXXX", settings().getString("appKey", null));
    }

    @Test
    public void registerGetsATokenAndSendsTheDeviceData() throws Exception {
        ObberelUnity.getInstance().StartWithServer(server.url(), KEY);
        register();

        // The token Unity receives is the key under which the server keeps the peer, so the peer
        // was sent with that token.
        String token = unity("_LibObberel", "_onRegisterDevice").get(0);
        assertEquals("project-7", settings().getString("projectId", null));
        JSONObject peer = server.peers.get(token);
        assertEquals(KEY, peer.getString("key"));
        assertEquals("Android", peer.getString("os"));
        for (String field : new String[]{"timezone", "_version", "_language", "_model", "_width", "_height"})
            assertTrue(field, peer.has(field));

        // A second register is answered from the stored token: the same token, and no service
        // started.
        ObberelUnity.getInstance().RegisterDevice();
        assertEquals(token, unity("_LibObberel", "_onRegisterDevice").get(1));
        assertNull(shadowOf(Game.app()).peekNextStartedService());
    }

    @Test
    public void aKeyThatTheServerRefusesRegistersNothing() throws Exception {
        ObberelUnity.getInstance().StartWithServer(server.url(), "unknown-key");
        ObberelUnity.getInstance().RegisterDevice();
        // The answer to peer/info refuses the key; the short sleep lets the SDK handle it before
        // the checks, which find no registration started.
        Game.waitFor(() -> server.paths.contains("peer/info"));
        Thread.sleep(200);
        Game.idle();
        assertNull(shadowOf(Game.app()).peekNextStartedService());
        assertTrue(unity("_LibObberel", "_onRegisterDevice").isEmpty());
    }

    @Test
    public void deviceDataIsSentWithItsFieldsAndWhatComesWithinTenSecondsAfterThem() throws Exception {
        // A token stored before launch is the one the SDK sends with the device data.
        settings().edit().putString("token", "tok-1").commit();
        launched = Game.launch();
        ObberelUnity.getInstance().StartWithServer(server.url(), KEY);
        ObberelUnity.getInstance().SetDefaultDeviceData();
        // Custom fields set right after the default data are held back: the first send has no
        // _level, and 200 ms later nothing more went out.
        ObberelUnity.getInstance().SetDeviceData("{\"level\":3,\"name\":\"Ann\"}");
        Game.waitFor(() -> !server.peerAdds.isEmpty());
        assertFalse(server.peerAdds.get(0).has("_level"));
        Game.pass(200);
        assertEquals(1, server.peerAdds.size());

        // Once the rate constant, given in seconds, has passed as milliseconds, the held fields go
        // out with an underscore before each name, along with token, key and the default fields.
        Game.pass(Obberel.MAX_SEND_USER_INFO_RATE * 1000);
        Game.waitFor(() -> server.peerAdds.size() == 2);
        JSONObject sent = server.peerAdds.get(1);
        assertEquals(3, sent.getInt("_level"));
        assertEquals("Ann", sent.getString("_name"));
        assertEquals("tok-1", sent.getString("token"));
        assertEquals(KEY, sent.getString("key"));
        assertTrue(sent.has("timezone") && sent.has("os"));
    }

    @Test
    public void unregisterForgetsTheTokenAndDisablesThePeer() throws Exception {
        ObberelUnity.getInstance().StartWithServer(server.url(), KEY);
        register();
        String token = unity("_LibObberel", "_onRegisterDevice").get(0);

        ObberelUnity.getInstance().UnregisterDevice();
        // The server marks the peer disabled rather than dropping it, and the token is gone from
        // the preferences.
        Game.waitFor(() -> Boolean.FALSE.equals(server.peerEnabled.get(token)));
        assertFalse(settings().contains("token"));
    }

    @Test
    public void messageInFrontReachesUnityAndOpensItsLinks() throws Exception {
        ObberelUnity.getInstance().StartWithServer(server.url(), KEY);
        Bundle message = message("Sale today");
        // url opens in an activity, iurl loads in an overlay web view, img is shown from the
        // server's media path for this key, and deep reaches Unity as a deep link.
        message.putString("url", "https://shop.example/sale");
        message.putString("iurl", "https://news.example/today");
        message.putString("img", "banner.png");
        message.putString("deep", "isparkle://shop");
        deliver(message);

        JSONObject received = new JSONObject(unity("_LibObberel", "_onReceiveRemoteNotification").get(0));
        assertEquals("Sale today", received.getString("message"));
        // The received JSON keeps the bundle's id under info and marks that the app was running.
        assertEquals("m1", received.getJSONObject("info").getString("id"));
        assertTrue(received.has("AppIsRunning"));
        assertEquals("https://shop.example/sale", shadowOf(launched.get()).getNextStartedActivity().getDataString());
        assertEquals("https://news.example/today", web(overlays().get(0)).getLastLoadedUrl());
        // The image overlay is the second one: its HTML holds the media URL built from the server
        // URL, the key and the image name.
        assertTrue(web(overlays().get(1)).getLastLoadDataWithBaseURL().data.contains(server.url() + "/push/getmedia/key/" + KEY + "/id/banner.png"));
        assertEquals("isparkle://shop", unity("_LibObberel", "_onDeepLink").get(0));
        // The read report for m1 is sent in the background, so the test waits for it.
        Game.waitFor(() -> !server.reads.isEmpty());
        assertEquals("m1", server.reads.get(0).getString("id"));

        // the player goes to another of the app's screens: messages still come in front
        launched.pause();
        // Another of the app's activities comes in front before the game's activity stops.
        Robolectric.buildActivity(MainActivity.class).setup();
        launched.stop();
        deliver(message("Still here"));
        assertEquals("Still here", new JSONObject(unity("_LibObberel", "_onReceiveRemoteNotification").get(1)).getString("message"));

        // the game's activity is made anew: the SDK works from it, and a message with no text opens its link
        launched.destroy();
        // A new ProxyActivity becomes the activity the SDK works from, and a push with only a url
        // opens it from there.
        ProxyActivity again = Robolectric.buildActivity(ProxyActivity.class).setup().get();
        assertSame(again, Obberel.activity);
        Bundle link = new Bundle();
        link.putString("url", "https://shop.example/new");
        deliver(link);
        assertEquals("https://shop.example/new", shadowOf(again).getNextStartedActivity().getDataString());
    }

    @Test
    public void messageBehindIsANotificationWhoseTapBringsItToUnity() throws Exception {
        ObberelUnity.getInstance().StartWithServer(server.url(), KEY);
        // With the game stopped each message becomes a notification tagged with its id, under
        // notification id 0.
        launched.pause().stop();
        deliver(message("Come back"));
        Bundle later = message("Last chance");
        later.putString("id", "m2");
        deliver(later);
        Bundle bare = new Bundle(); // a push with no text
        bare.putString("id", "m3");
        deliver(bare);
        NotificationManager notifications = (NotificationManager) Game.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A push with no text still gets a notification, with empty content text.
        assertEquals("", shadowOf(shadowOf(notifications).getNotification("m3", 0)).getContentText().toString());

        NotificationManager manager = (NotificationManager) Game.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification("m1", 0);
        assertEquals("iSparkle", shadowOf(notification).getContentTitle().toString());
        assertEquals("Come back", shadowOf(notification).getContentText().toString());
        // The tap must open ProxyActivity; the saved intent is what the tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProxyActivity.class.getName(), tap.getComponent().getClassName());

        // Tapping m2 first: bringing the game back with that intent sends its message to Unity and
        // reports m2 as read.
        launched.newIntent(shadowOf(shadowOf(manager).getNotification("m2", 0).contentIntent).getSavedIntent()).restart().resume();
        assertEquals("Last chance", new JSONObject(unity("_LibObberel", "_onReceiveRemoteNotification").get(0)).getString("message"));
        Game.waitFor(() -> !server.reads.isEmpty());
        assertEquals("m2", server.reads.get(0).getString("id"));
        // The m1 tap after that gives Unity the second message, so the order follows the taps, not
        // the arrival.
        launched.pause().stop().newIntent(tap).restart().resume();
        assertEquals("Come back", new JSONObject(unity("_LibObberel", "_onReceiveRemoteNotification").get(1)).getString("message"));

        // after the game was closed: the tap launches it, and Unity gets the message once it starts the SDK
        Game.launch(tap);
        // A fresh launch from the tap sends nothing until Unity starts the SDK, which then hands
        // over the tapped message as the third.
        assertEquals(2, unity("_LibObberel", "_onReceiveRemoteNotification").size());
        ObberelUnity.getInstance().StartWithServer(server.url(), KEY);
        assertEquals(3, unity("_LibObberel", "_onReceiveRemoteNotification").size());
    }

    @Test
    public void olderGcmPathRegistersAndShowsNotificationsThatOpenTheRegisteringClass() throws Exception {
        List<String> ids = new ArrayList<>();
        // Each registration id reaches this listener, in order.
        Gcm.addGcmListener(ids::add);
        Gcm.RegisterClient(launched.get(), ""); // no project yet: it fails, to be tried again later
        AtomicBoolean free = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> free.set(true)); // the app's other background work goes on
        Game.waitFor(free::get);
        Gcm.RegisterClient(launched.get(), "project-7");
        Game.waitFor(() -> !ids.isEmpty());
        // A second register with the same project answers with the stored id.
        Gcm.RegisterClient(launched.get(), "project-7");
        assertEquals(ids.get(0), ids.get(1));
        // After unregistering, registering again gets a different id.
        Gcm.UnregisterClient();
        Gcm.RegisterClient(launched.get(), "project-7");
        Game.waitFor(() -> ids.size() == 3);
        assertNotEquals(ids.get(0), ids.get(2));

        // The broadcast carries the app's package as its category; its receiver starts a service
        // that Game.runStartedServices then runs to post the notification.
        Game.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(Game.app().getPackageName()).putExtras(message("Daily bonus")));
        Game.idle();
        Game.runStartedServices();
        NotificationManager manager = (NotificationManager) Game.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Daily bonus", shadowOf(notification).getContentText().toString());
        // The tap opens ProxyActivity, the class of the activity given when registering.
        assertEquals(ProxyActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Bundle second = new Bundle();
        // A notification shown directly by id can be hidden by that id, and HideAllNotifications
        // clears what is left.
        second.putInt(Notifications.ID, 5);
        second.putString(Notifications.MESSAGE, "Second");
        Notifications.ShowNotification(Game.app(), second, ProxyActivity.class);
        assertEquals(2, shadowOf(manager).size());
        Notifications.HideNotification(Game.app(), 5);
        assertEquals(1, shadowOf(manager).size());
        Notifications.HideAllNotifications(Game.app());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void internalWebViewOverlayLoadsNavigatesAndCloses() {
        InternalWebView view = new InternalWebView(launched.get());
        // The second and third values become the window's y and width once Game.idle runs the
        // posted work.
        view.CreateView(10, 20, 300, 400);
        Game.idle();
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) overlays().get(0).getLayoutParams();
        assertEquals(300, place.width);
        assertEquals(20, place.y);

        ShadowWebView web = web(overlays().get(0));
        // A PDF link is not loaded in the web view but handed to an activity by its MIME type.
        view.LoadURL("https://docs.example/rules.pdf");
        Game.idle();
        web.pushEntryToHistory("https://docs.example/start"); // pages that the player went through
        web.pushEntryToHistory("https://docs.example/rules.pdf");
        view.Back();
        view.Forward();
        // HTML with % and # must reach the web view unchanged.
        view.LoadHTML("<p>100% #1</p>");
        view.Reload();
        view.Stop();
        Game.idle();
        assertNull(web.getLastLoadedUrl()); // the PDF opens in a viewer, not here
        assertEquals("application/pdf", shadowOf(launched.get()).getNextStartedActivity().getType());
        assertEquals("<p>100% #1</p>", web.getLastLoadDataWithBaseURL().data);
        // Back, Forward and Reload each reach the web view exactly once.
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(1, web.getReloadInvocations());

        ViewGroup frame = (ViewGroup) ((ViewGroup) overlays().get(0)).getChildAt(0);
        // checkActivities makes an intent that no activity resolves throw, as on a device; the
        // unknown scheme is still reported as handled, so the web view does not load it.
        shadowOf(Game.app()).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading((WebView) frame.getChildAt(0), "nosuchapp://open")); // no app: the page stays
        // The frame's second child is the close button; its click removes the overlay window.
        frame.getChildAt(1).performClick();
        Game.idle();
        assertTrue(overlays().isEmpty());
        view.Back(); // the player's buttons after the close do nothing
        view.Reload();

        // With no size given the overlay fills the width.
        view.CreateView();
        Game.idle();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlays().get(0).getLayoutParams().width);
        // RemoveView closes the overlay just as the button does.
        view.RemoveView();
        Game.idle();
        assertTrue(overlays().isEmpty());
    }
}
