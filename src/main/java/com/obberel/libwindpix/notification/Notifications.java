/*
 * Posts, cancels and clears status-bar notifications through the system NotificationManager.
 * ShowNotification reads optional settings from a Bundle under the public key constants, fills a
 * NotificationCompat builder with them or with defaults, and posts it under the Bundle's id.
 * HideNotification removes one notification by that id, and HideAllNotifications removes all of
 * this app's notifications.
 */
package com.obberel.libwindpix.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

public final class Notifications {
	private static String TAG = "Obberel";

	public static String TITLE = "title";
	public static String MESSAGE = "message";
	public static String ICON = "icon";
	public static String ID = "id";
	public static String AUTOCANCEL = "autocancel";
	public static String SOUND = "sound";
	public static String VIBRATE = "vibrate";
	public static String WHEN = "when";
	
	public static void ShowNotification(Context context, Bundle data, Class clazz) 
	{
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context);
		// With a null Bundle nothing is posted. Any failure below, such as a value of the wrong
		// type under a key, is caught and printed, and no notification appears.
		if (data != null) {
			try {
				// Without an ID key the id is 0, and posting again with the same id replaces the
				// earlier notification.
				int id = 0;
				if (data.containsKey(ID))
					id = data.getInt(ID);
				if (data .containsKey(TITLE))
					mNotifyBuilder.setContentTitle((String) data.get(TITLE));
				else
					mNotifyBuilder.setContentTitle("");
				if (data .containsKey(MESSAGE))
					mNotifyBuilder.setContentText((String) data.get(MESSAGE));
				else
					mNotifyBuilder.setContentText("");
				if (data .containsKey(ICON)) {
					mNotifyBuilder.setSmallIcon((Integer) data.get(ICON));
				} else {
					// Without an ICON key, the application's own icon from its package info is
					// used.
					int appIconResId = context.getPackageManager()
							.getApplicationInfo(context.getPackageName(), 0).icon;
					mNotifyBuilder.setSmallIcon(appIconResId);
				}
				if (data .containsKey(SOUND))
					mNotifyBuilder.setSound(Uri.parse((String) data.get(SOUND)));
				else
					mNotifyBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (data .containsKey(WHEN))
					mNotifyBuilder.setWhen((Long) data.get(WHEN));
				// Only the presence of VIBRATE matters here: it turns off the default pattern of 0
				// ms delay, 500 ms on, 250 ms off and 500 ms on.
				if (!data .containsKey(VIBRATE))
					mNotifyBuilder.setVibrate(new long[] { 0, 500, 250, 500 });
				// The AUTOCANCEL value is ignored, and the key alone turns on auto-cancel.
				if (data.containsKey(AUTOCANCEL))
					mNotifyBuilder.setAutoCancel(true);
				else
					mNotifyBuilder.setAutoCancel(false);
				
				Intent i = new Intent(context, clazz);
				i.putExtra("kk", 23);

				// A random request code keeps this pending intent apart from earlier ones in most
				// cases, so FLAG_UPDATE_CURRENT seldom rewrites their extras.
				mNotifyBuilder.setContentIntent(PendingIntent.getActivity(context, new Random().nextInt(), i, PendingIntent.FLAG_UPDATE_CURRENT));
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(id, mNotifyBuilder.build());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void HideNotification(Context context, int id){
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id must match the one passed under ID to ShowNotification, which is 0 if none was
		// given.
		manager.cancel(id);
	}
	
	public static void HideAllNotifications(Context context){
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}

}
