/*
 * Handles incoming GCM intents and turns regular messages into local notifications. The "message"
 * extra is parsed as JSON, and its "alert" text becomes the body. The app label is the title, and
 * a number hashed from label plus text is the notification ID. The activity that opens is the
 * class name that Gcm.RegisterClient saved to preferences. Send-error and deleted events are only
 * logged. The wake lock is released at the end in every case that returns normally.
 */
package com.obberel.libwindpix.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obberel.libwindpix.notification.Notifications;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMNotificationIntentService extends IntentService {
    public static final String GCM_MESSAGE_KEY = "message";

    public static final String NOTIFICATION_MESSAGE_KEY = "alert";
    public static final String NOTIFICATION_BADGES_KEY = "badge";
    public static final String NOTIFICATION_SOUND_KEY = "sound";

    private static String TAG = "Obberel";

    public GCMNotificationIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The getExtras method retrieves a Bundle that contains each item of
        // extra data in the intent as an item with a String key.
        Bundle extras = intent.getExtras();
        // Create a GoogleCloudMessaging object to handle future interaction
        // with the GCM service.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Retrieve all message types currently defined in GCM
        String messageType = gcm.getMessageType(intent);
        // An intent with empty extras skips all handling but still reaches the wake-lock release
        // below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // CASE: send error event
                Log.e(TAG, "error:" + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // CASE: message deleted event
                Log.w(TAG, "unexpected message type MESSAGE_TYPE_DELETED ");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // CASE: regular message event
                Log.d(TAG, extras.toString());
                // The label is used twice, as the notification title and as part of the ID seed.
                String appLabel = getAppLabel(getApplicationContext());
                String notificationMessage;
                if (extras.containsKey(GCM_MESSAGE_KEY) ) {
                    try {
                        JSONObject jsonMessage = new JSONObject(extras.getString(GCM_MESSAGE_KEY));
                        // getString throws JSONException when "alert" is missing, so such a
                        // message shows no notification.
                        notificationMessage = jsonMessage.getString(NOTIFICATION_MESSAGE_KEY);
                        Bundle bundle = new Bundle();
                        // Equal label and text give an equal ID, so a repeated message replaces
                        // the earlier notification. Different strings can also sum to the same ID.
                        bundle.putInt(Notifications.ID, getUniqueNumberString(appLabel + notificationMessage));
                        bundle.putString(Notifications.TITLE, appLabel);
                        bundle.putString(Notifications.MESSAGE, notificationMessage);

                        // Launch notification
                        Notifications.ShowNotification(getApplicationContext(), bundle, Gcm.getAppClassName(getBaseContext()));
                    }catch (JSONException e) {
                        // Log error
                        Log.e(TAG, "error loading message data");
                        e.printStackTrace();
                    }
                } else {
                    // Without the "message" key nothing is shown, and only this log line records
                    // the push.
                    Log.e(TAG, "error: no message included in gcm notification");
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    //------------------------------------------
    //  helper methods
    //------------------------------------------
    private int getUniqueNumberString(String str) {
        // An empty string yields 0.
        int code = 0;
        if (str.length() > 0) {
            for (int i = 0; i < str.length(); i++) {
                // Digits add 0 to 9 and letters add 10 to 35 without regard to case. Other
                // characters add -1.
                code += Character.getNumericValue(str.charAt(i));
            }
            // Adds the character code of the middle character. For "ab" the loop gives 10+11=21,
            // and index (2-1)/2=0 adds 'a' (97), for a total of 118.
            code += str.charAt((str.length()-1)/2);
        }
        return code;
    }

    private static String getAppLabel(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Falls back to "Unknown" when the package lookup fails.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "Unknown");
    }



}
