package com.obberel.libwindpix.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.EventListener;

/**
 * All state is static and shared for the whole process. RegisterClient sets gcm, projectId and
 * preferences before any background registration reads them.
 */
public final class Gcm {

    public static String REGISTERID_PREF_KEY = "GCM_REGISTERID_PREF_KEY";
    public static String APPNAME_PREF_KEY = "GCM_REGISTERID_PREF_KEY";
    public static String GCM_PREFERENCES_KEY = "GCM_PREFERENCES";
    /**
     * 3 × 60 × 1000 = 180000 ms, the pause before a failed registration is retried.
     */
    public static long WAIT_TIME_TOREPEATCLIENTREGISTER = 3 * 60 * 1000L;

    private static String TAG = "Obberel";

    public static GoogleCloudMessaging gcm;
    public static String registerId;
    public static String projectId;
    public static SharedPreferences preferences;

    // Private Listener for client callbacks
    private static GcmListener Listener;

    public interface GcmListener extends EventListener {
        /*
         * Called after client registration
         */
        void onRegisterDevice(String registerId);
    }

    /**
     * Only one listener is held, and adding a new one replaces the previous one.
     */
    public static void addGcmListener(GcmListener listener) {
        Listener = listener;
    }
    public static void removeGcmListener(GcmListener listener) {
        // Clears whichever listener is set, whatever argument is passed.
        Listener = null;
    }


    public static void RegisterClient(Context context, String _projectId) {
        // save projectId
        projectId = _projectId;

        // create global GoogleCloudMessaging reference if needed
        if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
        }

        // load preferences if needed
        if (preferences == null) {
            preferences = context.getSharedPreferences(GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);
        }

        // save calling class name to preferences to launch on received messages
        Class<?> currentClass = context.getClass();
        // Only the first stored class name is kept. Later calls from other contexts don't
        // overwrite it.
        if (!preferences.contains(APPNAME_PREF_KEY)) {
            preferences.edit().putString(APPNAME_PREF_KEY, currentClass.getName()).commit();
        }

        // if this projectId is already registerd skip server registration
        // Find if any secret ID was stored in the preferences
        if (preferences.contains(REGISTERID_PREF_KEY+projectId+getAppVersion(context))) {
            // The key joins the prefix, projectId and app versionCode. A new project or app
            // version misses the cached ID, which forces a fresh registration.
            registerId = preferences.getString(REGISTERID_PREF_KEY+projectId+getAppVersion(context), "");
            // On this path the listener runs synchronously on the caller's thread.
            notifyRegister(); // notify that we're already registered
        } else {
            registerInBackground(context); // register against the push notifications server
        }
    }

    public static void UnregisterClient() {
        if (gcm != null) {
            try {
                gcm.unregister();
                // The cached registration ids of this project go too, so that the next
                // RegisterClient registers again.
                SharedPreferences.Editor editor = preferences.edit();
                for (String key : preferences.getAll().keySet()) {
                    if (key.startsWith(REGISTERID_PREF_KEY + projectId)) {
                        editor.remove(key);
                    }
                }
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no class name is stored or it cannot be loaded, so callers must handle
     * null.
     */
    public static Class<?> getAppClassName(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(GCM_PREFERENCES_KEY, Context.MODE_PRIVATE);

        }
        // read calling class name saved in preferences
        if (preferences.contains(APPNAME_PREF_KEY)) {
            String className = preferences.getString(APPNAME_PREF_KEY, null);
            if (className != null) {
                try {
                    Log.d(TAG,className);
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("libpush", "Class not found in preferences");
            }
        }
        return null;
    }

    private static void notifyRegister() {
        Log.d(TAG, "Device registered, token: " + registerId);
        if (Listener != null) {
            Listener.onRegisterDevice(registerId);
        }
    }

    private static void registerInBackground(final Context context) {
        // call server GCM push registration endpoint
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    registerId = gcm.register(projectId);
                    msg = "Device registered, registration ID=" + registerId;

                    // Persist the registration ID - no need to register again.
                    preferences.edit().putString(REGISTERID_PREF_KEY +projectId+ getAppVersion(context), registerId).commit();
                    // Runs on the AsyncTask worker thread, so here the listener is called off the
                    // main thread.
                    notifyRegister(); // notify ok
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    ex.printStackTrace();

                    // if there is an error registering against the GCM servers, schedule a register after n msg
                    // The retry waits on the main looper, so this worker, and the AsyncTask
                    // executor that it shares, are free at once. It repeats until registration
                    // succeeds.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            registerInBackground(context);
                        }
                    }, WAIT_TIME_TOREPEATCLIENTREGISTER);
                }
                return msg;
            }
            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    //--------------------------------------------------------------------------
    //  Utility methods
    //--------------------------------------------------------------------------
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is part of the stored registration key. The fallback 1 keeps that key
            // well-formed.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            return 1;
        }
    }
}
