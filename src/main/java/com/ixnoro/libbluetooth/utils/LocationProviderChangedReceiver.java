/*
 * Reacts to location provider change broadcasts by running one of three optional tasks: one when
 * the app lacks fine location permission, otherwise one for the GPS provider being off or one for
 * it being on. Each task gets null as its data, and a null task is skipped.
 */
package com.ixnoro.libbluetooth.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

public class LocationProviderChangedReceiver extends BroadcastReceiver {
    private static final String TAG = LocationProviderChangedReceiver.class.getSimpleName();

    private Task gpsIsntEnabledTask;
    private Task gpsIsEnabledTask;
    private Task doesNotHavePermsTask;

    public LocationProviderChangedReceiver(Task doesNotHavePermsTask, Task gpsIsntEnabledTask, Task gpsIsEnabledTask) {
        this.doesNotHavePermsTask = doesNotHavePermsTask;
        this.gpsIsntEnabledTask = gpsIsntEnabledTask;
        this.gpsIsEnabledTask = gpsIsEnabledTask;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            Log.e(TAG, "Location Providers changed");
            LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            // Permission is checked before GPS state, so without permission the GPS provider is
            // never queried.
            if (Helpers.hasLocationPermissions(context)){
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    if (gpsIsntEnabledTask != null) {
                        gpsIsntEnabledTask.execTask(null);
                    }
                }
                else {
                    if (gpsIsEnabledTask != null) {
                        gpsIsEnabledTask.execTask(null);
                    }
                }
            }
            else {
                if (doesNotHavePermsTask != null) {
                    doesNotHavePermsTask.execTask(null);
                }
            }
        }
    }
}
