/*
 * Receives GCM pushes and routes them by app state. When the app is in the foreground, the bundle
 * goes straight to the SDK's onReceiveRemoteNotification. Otherwise a system notification is built
 * from it. That notification opens the app's launcher activity with the whole bundle attached. Its
 * title is the bundle's "title" or the app label, and its text is the "alert" field of the JSON in
 * "message".
 */
package com.obberel.libwindpix.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.obberel.libwindpix.Obberel;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WPGcmListenerService extends GcmListenerService {

    private static String TAG = "Obberel";

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Log.d(TAG, "onMessageReceived from: " + from);
        Log.d(TAG, "onMessageReceived: " + bundle.toString());
        Log.d(TAG, "App is created " + Obberel.AppIsCreated);
        Log.d(TAG, "App is foreground " + Obberel.AppIsForeground);

        // When the app is in the foreground, no system notification is posted. The app handles the
        // push itself.
        if (Obberel.AppIsForeground) {
            SendNotification(bundle);
        } else {
            ShowNotification(bundle);
        }
    }

    /**
     * Send Notification to delegate
     */
    private void SendNotification(Bundle bundle) {
        Obberel.getInstance(null, null).onReceiveRemoteNotification(bundle);
    }

    /**
     * Shows a notification of the given notification message.
     */
    private void ShowNotification(Bundle bundle) {
        try {
            // read default intent action for application (launch parameter)

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            ComponentName component = launchIntent.getComponent();
            // The class comes from the package's launch intent, so tapping the notification opens
            // the launcher activity.
            Class<?> clientClass = Class.forName(component.getClassName());

            String defaultTitle = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
            // A "title" key in the push overrides the app label.
            if (bundle.containsKey("title")) {
                defaultTitle = bundle.getString("title");
            }

            // Stays empty when "message" is missing, isn't parseable JSON or lacks "alert". The
            // notification is still posted without text.
            String message = "";
            try {
                JSONObject json = new JSONObject(bundle.getString("message", ""));
                message = json.getString("alert");
            } catch (JSONException exception) {
                Log.w(TAG, "Cannot parse push message: " + bundle.getString("message"));
            }

            // create notification
            Intent intent = new Intent(this, clientClass);
            // The whole push bundle reaches the launched activity under "ObberelBundle".
            intent.putExtra("ObberelBundle", bundle);
            // SINGLE_TOP delivers the intent to an existing top instance of the activity instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_ONE_SHOT lets this pending intent fire only once.
            // A random request code keeps each message's PendingIntent and its bundle apart.
            PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(),
                    intent, PendingIntent.FLAG_ONE_SHOT);

            // Uses the system's default notification sound.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setSmallIcon(getApplicationInfo().icon)
                            .setContentTitle(defaultTitle)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The push's "id" is the tag, with a fixed ID of 0. A later push with the same "id"
            // replaces the shown notification. Pushes without one share a null tag and replace
            // each other.
            notificationManager.notify(bundle.getString("id"), 0, builder.build());

        } catch (ClassNotFoundException e) {
            // When the launcher class cannot be loaded, the push is only logged and no
            // notification appears.
            Log.e(TAG, e.toString());
        }
    }
}
