/*
 * Checks and requests the fine location permission for the app.
 */
package com.ixnoro.libbluetooth.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ixnoro.libbluetooth.Util;

public class Helpers {
    /**
     * Match this code in onRequestPermissionsResult.
     */
    private static final int REQUEST_FINE_LOCATION = Util.RequestCodes.LOCATION;

    public static boolean hasLocationPermissions(Context context) {
        // Goes through the application context, so any Context works and the answer covers the
        // whole app.
        return ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity activity) {
        // The outcome arrives in the activity's onRequestPermissionsResult with request code 2,
        // taken from Util.RequestCodes.LOCATION.
        ActivityCompat.requestPermissions(
                activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_FINE_LOCATION);
    }
}
