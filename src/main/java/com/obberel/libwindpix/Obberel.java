/*
 * Sets up a singleton that wires an app into a push service: device registration, handling of
 * incoming notifications, reporting device data to the server and monitoring beacon regions.
 * getInstance or start creates the instance once. Its constructor loads stored settings, registers
 * activity lifecycle callbacks that track foreground state, handles any notification bundle in the
 * launch intent and starts and binds the beacon service. registerDevice leads to onRegisterDevice,
 * which stores the token and then calls setDeviceData to send the device profile. The static
 * methods all read the shared instance, activity and context fields, so getInstance must first run
 * with a non-null activity.
 */
package com.obberel.libwindpix;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.obberel.libwindpix.beacon.BeaconRegion;
import com.obberel.libwindpix.beacon.BeaconService;
import com.obberel.libwindpix.beacon.BeaconsFilter;
import com.obberel.libwindpix.gcm.RegistrationIntentService;

import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Obberel {
    /**
     * Both static fields are set by getInstance from the newest non-null activity and are used by
     * the static methods to post work to the UI thread and to start services and intents.
     */
    static Context context;
    static Activity activity;

    /**
     * Optional callback target; every call site checks it for null before using it.
     */
    public static ObberelDelegate delegate;
    static final int MAX_SEND_USER_INFO_RATE = 10;

    /**
     * Callbacks for the host app; in onReceiveRemoteNotification, inactive is true when no
     * activity is between resume and pause.
     */
    public interface ObberelDelegate {
        void onRegisterDevice (String tokenStr);
        void onReceiveRemoteNotification (String msg, Bundle payload, Boolean inactive);
        void onFailToRegisterDevice (String error);
        void onEnterBeaconRegion(String UUID, int Major, int Minor);
        void onLeaveBeaconRegion(String UUID, int Major, int Minor);
        void onDeepLink(String link);
    }



    private static Obberel instance;
    /**
     * Both flags are static and are updated by the lifecycle callbacks registered in the
     * constructor.
     */
    public static Boolean AppIsCreated = false;
    public static Boolean AppIsForeground = false;
    String appKey;
    String token;
    String projectId;
    ServiceConnection ServiceCon;
    BeaconService beaconService;
    /**
     * Device profile JSON, persisted under "lastUserInfo"; setDeviceData rebuilds it and the
     * beacon handlers add to it.
     */
    JSONObject lastUserInfo;
    Settings settings;
    ServerProtocol Server;
    /**
     * Holds regions requested before the beacon service is bound; it is applied and cleared once
     * the service connects.
     */
    String[] lastRegionsMonitor;

    final static String OBBEREL_VERSION = "1.8";


    /**
     * Returns the shared instance, creating it on first call and updating the stored app key when
     * a different non-null key is passed.
     */
    public static Obberel getInstance(String appKey, Activity activity)
    {
        // The newest activity given replaces a former one, which may have been destroyed.
        if (activity != null)
        {
            Obberel.activity = activity;
            Obberel.context = activity.getApplicationContext();
        }
        if (instance == null)
        {
            instance = new Obberel (appKey);
        }
        // A null key keeps the current one, and an equal key writes nothing; for example, a call
        // with a new key updates both the stored "appKey" and the field.
        if (appKey != null && !appKey.equals (instance.appKey)) {
            instance.settings.SetString("appKey", appKey);
            instance.appKey = appKey;
        }

        return instance;
    }
    /** Start obberel service With defaults server.*/
    public static void start(String appKey, Activity activity)
    {
        Obberel.getInstance(appKey, activity);
    }
    /** Start obberel service with a custom server.*/
    public static void startWithServer(String URL, String appKey, Activity activity)
    {

        getInstance(appKey, activity);

        // The URL is persisted only when it changes; because the version-1 default in
        // SetDefaultSettings is skipped on later runs, this custom URL is the one loaded at the
        // next start.
        if (!instance.Server.URL.equals (URL)) {
            instance.settings.SetString("serverURL", URL);
            instance.Server.URL = URL;
        }

    }

    /** Constructor Method */
    public Obberel (String appKey)
    {
        // Runs before any TRACE call, since TRACE checks the production flag that this sets from
        // the installer package.
        Util.ProcessIsAppProduction(activity);

        LOG("Obberel " + OBBEREL_VERSION);
        // Assigned here and not only in getInstance, because onNewIntent at the end of this
        // constructor reads the static instance before the constructor returns.
        instance = this;
        // Check Google Play services availability.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS)
        {
            ERROR("Google play services unnavailable");
            // Shows the platform's error dialog with request code 1 and ends construction, so no
            // settings are loaded and no beacon service is started.
            GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity), activity, 1).show ();
            return;
        }
        /** Setup Server protocol.*/
        Server = ServerProtocol.getInstance();

        /** Set your application key.*/
        SetDefaultSettings ();

        // Written without a version, so a passed key overrides the default key.
        if (appKey != null) {
            settings.SetString("appKey", appKey);
        }


        // Values are read back from settings rather than from parameters, so a custom server URL,
        // token and project id from earlier runs take effect.
        Server.URL = settings.GetString("serverURL");
        this.appKey = settings.GetString("appKey");

        lastUserInfo = settings.GetJson ("lastUserInfo");

        token = settings.GetString("token");
        projectId = settings.GetString("projectId");

        TRACE ("Loaded configuration: ");
        TRACE ("serverURL " + Server.URL);
        TRACE ("appKey " + this.appKey);
        TRACE ("lastUserInfo "+lastUserInfo);
        TRACE ("token "+token);
        TRACE ("projectId "+projectId);


        AppIsCreated = true;
        activity.getApplication ().registerActivityLifecycleCallbacks (new Application.ActivityLifecycleCallbacks () {
            @Override
            public void onActivityCreated (Activity activity,
                                           Bundle savedInstanceState) {
                AppIsCreated = true;
            }

            @Override
            public void onActivityStarted (Activity activity) {
                AppIsForeground = false;
            }

            @Override
            public void onActivityResumed (Activity activity) {
                // AppIsForeground is true only between an activity's resume and its pause, which
                // is what the inactive flag sent with notifications is based on.
                AppIsForeground = true;
            }

            @Override
            public void onActivityPaused (Activity activity) {
                AppIsForeground = false;
            }

            // A stop or destroy that comes after another activity resumed leaves the app in
            // front; pausing already cleared AppIsForeground otherwise.
            @Override
            public void onActivityStopped (Activity activity) {
                if (!AppIsForeground) AppIsCreated = false;
            }

            @Override
            public void onActivitySaveInstanceState (
                    Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed (Activity activity) {
                if (!AppIsForeground) AppIsCreated = false;
            }
        });

        /** Get data from push when app created.*/
        onNewIntent(activity.getIntent());

        StartBeaconService();
    }

    /**
     * Defaults are written with forVersion 1, so they only apply while the stored settings version
     * is below 1. On a fresh install the version is 0, so both defaults are written and
     * UpgradeVersion(1) records them; on the next launch the version is 1, so persisted values are
     * left untouched.
     */
    void SetDefaultSettings ()
    {
        settings = new Settings (context, "com.obberel");
        if (Util.IsAppProduction ())
        {
            /** Real url.*/
            settings.SetString("serverURL", "https://api.pushservice.example", 1);
        }
        else
        {
            /** Dev url.*/
            settings.SetString("serverURL", "http://dev.api.pushservice.example", 1);
        }
        settings.SetString("appKey", "XXXXXXXXXXXXXXXXXXXX", 1);
        settings.UpgradeVersion (1);
    }

    /**
     * Only intents carrying an "ObberelBundle" extra are treated as notifications, and their
     * bundle is passed to the instance.
     */
    public static void onNewIntent(Intent intent) {
        TRACE("onNewIntent");
        if(intent.hasExtra("ObberelBundle")) {
            Bundle data = intent.getBundleExtra("ObberelBundle");
            instance.onReceiveRemoteNotification(data);
        }
    }

    /** When you need to register device for push notification: call this method, for example for login page.
     * */
    public static void registerDevice()
    {
        // There are three paths: a stored token is reported again at once; a missing project id is
        // first fetched from the server; otherwise the registration service is started directly.
        TRACE("Registering device...");

        if (instance.token == null) {
            // The literal string "null" counts the same as a missing project id.
            if (instance.projectId == null || instance.projectId.equals("null")) {
                TRACE("finding projectid...");

                instance.Server.getInfo(instance.appKey, new ClientConnection.CallBack() {
                    @Override
                    public void OnSuccess(JSONObject result) {
                        try {
                            TRACE(result.toString());
                            if (result.has("projectId") && result.getString("projectId") != null && !result.getString("projectId") .equals ("null")) {

                                TRACE("Registering device with project " + result.getString("projectId")+"...");
                                instance.projectId = result.getString("projectId");
                                // The project id is stored before the registration service starts,
                                // so the id is persisted for the next call, which then skips this
                                // server lookup.
                                instance.settings.SetString("projectId", instance.projectId);
                                activity.startService (new Intent(context, RegistrationIntentService.class));
                            } else {
                                TRACE("Cannot start push registration, configure it in Obberel backoffice");
                            }
                            // The info reply may also carry a list of beacon regions, which
                            // replaces the current monitoring whether or not push registration
                            // went ahead.
                            if (result.has ("listenBeaconRegions"))
                            {
                                instance.listenBeaconRegions (result.getJSONArray("listenBeaconRegions"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void OnError(String error) {
                        onFailRegisterDevice(error);
                    }
                });
            }
            else
            {
                activity.startService (new Intent(context, RegistrationIntentService.class));
            }
        }
        else {
            // A known token goes through onRegisterDevice, which also resends the device profile.
            onRegisterDevice(instance.token);
        }
    }

    /** When you need to unregister device for push notification: call this method,*/
    public static void unregisterDevice()
    {
        TRACE("Unregistering device...");

        // The old token is kept so the server unregister call below still names it after the local
        // copy is cleared.
        final String tokenSen = instance.token;

        //Remove token from phone.
        instance.token = null;
        instance.settings.Remove("token");

        InstanceID instanceID = InstanceID.getInstance(activity);
        try {
            // If deleting the instance ID fails, the exception is only logged; the local token
            // stays cleared and the unregister request is still sent.
            instanceID.deleteInstanceID();
        } catch (IOException e) {
            e.printStackTrace();
        }

        instance.Server.Unregister(tokenSen, instance.appKey, null);
    }

    /**
     * Runs on the UI thread: it stores the token, notifies the delegate, then calls
     * setDeviceData(null), which sends the profile because a token is now set.
     */
    public static void onRegisterDevice(final String tokenStr) {
        activity.runOnUiThread (new Runnable() {
            public void run() {
                instance.settings.SetString("token", tokenStr);
                instance.token = tokenStr;
                TRACE("receive token: "+tokenStr);

                if (delegate != null)
                {
                    delegate.onRegisterDevice (tokenStr);
                }
                Obberel.setDeviceData(null);
            }
        });
    }

    public static void onFailRegisterDevice(String error) {
        TRACE("Can not redister device "+error);
        // Only the in-memory token is cleared; a token already stored in settings is left as is.
        instance.token = null;
        if (delegate != null) {
            delegate.onFailToRegisterDevice(error);
        }
    }

    /**
     * Reads the JSON in "message" for its "alert" text and sends a read receipt for "id". If
     * parsing fails, the receipt and the delegate call are skipped, but the url, iurl, img and
     * deep actions below still run.
     */
    public void onReceiveRemoteNotification(final Bundle Info) {
        activity.runOnUiThread (new Runnable() {
            public void run() {
                TRACE("onReceiveRemoteNotification " + Info.toString());
                try {
                    // A missing "message" gives an empty string, which fails to parse and lands in
                    // the catch.
                    JSONObject data = new JSONObject(Info.getString("message", ""));
                    //Notification status.
                    sendMessageRead(Info.getString("id"));

                    if (delegate != null) {
                        delegate.onReceiveRemoteNotification(data.getString("alert"), Info, !AppIsForeground);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (Info.containsKey("url")) {
                    OpenURL(Info.getString("url"));
                }
                if (Info.containsKey("iurl")) {
                    OpenInternalURL(Info.getString("iurl"));
                }
                if (Info.containsKey("img")) {
                    OpenImage(Info.getString("img"));
                }
                if (Info.containsKey("deep") && delegate != null) {
                    delegate.onDeepLink(Info.getString("deep"));
                }
            }
        });
    }


    /**
     * On the UI thread, builds or refreshes lastUserInfo, persists it, and sends it only when a
     * token exists.
     */
    public static void setDeviceData(final JSONObject Data) {
        activity.runOnUiThread (new Runnable() {
            public void run() {

                TRACE("setDeviceData "+ Data);

                // The full device profile is built only when no data is passed and no profile
                // exists yet, which is the case on first registration.
                if (Data == null && instance.lastUserInfo == null) {
                    instance.lastUserInfo = new JSONObject();
                    TRACE("Set default data");

                    try {
                        //Set key
                        instance.lastUserInfo.put("key", instance.appKey);

                        instance.lastUserInfo.put("token", instance.token == null ? "" : instance.token);
                        instance.lastUserInfo.put ("os", "Android");
                        instance.lastUserInfo.put ("timezone", TimeZone.getDefault ().getID ());
                        instance.lastUserInfo.put("_version", activity.getPackageManager ().getPackageInfo (activity.getPackageName (), 0).versionName);
                        instance.lastUserInfo.put("_language", context.getResources().getConfiguration().locale.getDisplayName());
                        instance.lastUserInfo.put("_os version", Build.VERSION.RELEASE);
                        instance.lastUserInfo.put("_brand", Build.BRAND);
                        instance.lastUserInfo.put("_model", instance.getDeviceModel ());
                        Point size = new Point ();
                        activity.getWindowManager ().getDefaultDisplay ().getSize(size);


                        instance.lastUserInfo.put("_width", size.x);
                        instance.lastUserInfo.put("_height", size.y);

                        // The value stored is DisplayMetrics.density, a scale factor such as 2.0
                        // on a screen of about 320 dpi.
                        instance.lastUserInfo.put("_ppi", activity.getResources().getDisplayMetrics().density);

                        instance.lastUserInfo.put("_tablet", instance.isTablet());

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {

                    try {
                        // Passed data replaces the whole profile, with every key prefixed by "_";
                        // for example {"age":30} becomes {"_age":30} plus key, token, os and
                        // timezone, and earlier fields such as "_model" are dropped. With null
                        // data, the existing profile is kept and its four base fields are
                        // refreshed.
                        if (Data != null) {
                            instance.lastUserInfo = new JSONObject();

                            TRACE("Set new Data");

                            for (int i = 0; i < Data.length(); i++) {
                                //Name from data
                                instance.lastUserInfo.put("_" + Data.names().getString(i), Data.get(Data.names().getString(i)));
                            }
                        }



                        TRACE("Custom data " + instance.lastUserInfo);

                        //Set key
                        instance.lastUserInfo.put("key", instance.appKey);

                        instance.lastUserInfo.put("token", instance.token == null ? "" : instance.token);
                        instance.lastUserInfo.put("os", "Android");

                        instance.lastUserInfo.put("timezone", TimeZone.getDefault().getID());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The profile is persisted even without a token, so a later launch loads it; the
                // send waits until registration has produced a token.
                instance.settings.SetJson("lastUserInfo", instance.lastUserInfo);
                Obberel.TRACE("Set device data: " + instance.lastUserInfo);
                if (instance.token != null)
                {
                    instance.SendUserInfo (instance.lastUserInfo);
                }
            }
        });

    }

    void sendMessageRead (String messageId) {
        Server.SendRead(appKey, messageId);
    }
    void sendMessageReply (String messageId) {
        Server.SendReply(appKey, messageId);
    }

    public void OpenInternalURL (String url) {
        InternalWebView web = new InternalWebView(activity);
        web.CreateView();
        web.LoadURL(url);
    }

    public void OpenURL (String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse (url));
        activity.startActivity(intent);
    }
    /**
     * Builds the media address from the server URL, app key and media id; htmlEncode escapes
     * quotes and angle brackets so the address fits inside the src attribute.
     */
    public void OpenImage (String media) {
        InternalWebView web = new InternalWebView(activity);
        web.CreateView();
        String src = Server.URL + "/push/getmedia/key/" + appKey + "/id/" + media;
        web.LoadHTML("<html><body style=\"text-align: center; vertical-align: middle;\"><img src =\"" + TextUtils.htmlEncode(src) + "\" /></body></html>");
    }


    /**
     * Converts the server's JSON array to strings; a JSONException drops the whole list.
     */
    public void listenBeaconRegions (JSONArray data) {
        try {
            String[] Regions = new String[data.length ()];
            for (int j = 0; j < data.length (); j++) {
                Regions [j] = data.getString (j);
            }
            listenBeaconRegions (Regions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the service is not yet bound, the list is queued, replacing any list queued earlier.
     */
    public void listenBeaconRegions (String[] regions) {
        if (beaconService != null) {
            beaconService.listenBeaconRegions(regions);
        }
        else {
            lastRegionsMonitor = regions;
        }
    }

    /**
     * startService keeps the beacon service running on its own, while bindService gives a direct
     * reference through its binder. On connect, the beacon delegate is set and any queued regions
     * are applied.
     */
    void StartBeaconService () {
        TRACE("StartBeaconService");
        ServiceCon = new ServiceConnection() {

            public void onServiceConnected(ComponentName name, IBinder boundService) {
                beaconService = ((BeaconService.ServiceBinder) boundService).getService();
                beaconService.Delegate = new BeaconsFilter.BeaconFilterDelegate() {
                    @Override
                    public void OnLeaveRegion (BeaconRegion currentRegion) {
                        // Region events are forwarded only when a host delegate exists, so the
                        // "beacon" field in the profile is also updated only then.
                        if (Obberel.delegate != null)
                            OnLeaveBeaconRegion (currentRegion);
                    }

                    @Override
                    public void OnEnterRegion(BeaconRegion currentRegion) {
                        if (Obberel.delegate != null)
                            OnEnterBeaconRegion(currentRegion);
                    }
                };

                if (lastRegionsMonitor != null)
                {
                    beaconService.listenBeaconRegions(lastRegionsMonitor);
                    lastRegionsMonitor = null;
                }
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent (context, BeaconService.class);
        context.startService(intent);
        context.bindService (intent, ServiceCon, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sets "beacon" to "i" followed by the region's UUID and resends the whole profile; leaving a
     * region uses "o". The change stays in memory and is not persisted.
     */
    void OnEnterBeaconRegion (BeaconRegion currentRegion) {
        if (lastUserInfo != null) {
            try {
                lastUserInfo.put("beacon", "i" + currentRegion.GetEntireUUID());
                SendUserInfo (lastUserInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (delegate != null) {
            delegate.onEnterBeaconRegion(currentRegion.UUID, currentRegion.Major, currentRegion.Minor);
        }
    }

    void OnLeaveBeaconRegion (BeaconRegion currentRegion) {
        if (lastUserInfo != null) {
            try {
                lastUserInfo.put("beacon", "o" + currentRegion.GetEntireUUID());
                SendUserInfo (lastUserInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (delegate != null) {
            delegate.onLeaveBeaconRegion(currentRegion.UUID, currentRegion.Major, currentRegion.Minor);
        }
    }

    void SendUserInfo (JSONObject params)
    {
        // Send errors are ignored; a reply carrying "listenBeaconRegions" replaces the monitored
        // regions.
        Server.sendUserInfo (params, new ClientConnection.CallBack() {
            @Override
            public void OnSuccess(JSONObject result) {
                try {
                    if (result.has ("listenBeaconRegions"))
                    {
                        listenBeaconRegions (result.getJSONArray("listenBeaconRegions"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnError(String error) {
            }
        });
    }

    public String getDeviceModel () {
        return Build.MODEL;
    }

    /**
     * Masks the screen-size bits of the configuration; both the LARGE and XLARGE sizes pass the
     * comparison, so for example a 7-inch large-layout device counts as a tablet.
     */
    public Boolean isTablet()
    {
        return (context.getResources ().getConfiguration ().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // GETTERS

    public static String getProjectId() {
        return instance.projectId;
    }

    /** ------------------- LOGS ----------------**/

    public static void LOG(final String msg) {
        Util.LOG(msg);
    }
    public static void TRACE(final String msg) {
        Util.TRACE(msg);
    }
    public static void ERROR(final String msg) {
        Util.ERROR(msg);
    }
}
