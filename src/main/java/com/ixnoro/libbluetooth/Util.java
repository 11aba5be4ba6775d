/*
 * Shared logging helpers that write debug and error messages under one log tag, plus constants
 * such as permission request codes.
 */
package com.ixnoro.libbluetooth;

import android.util.Log;

@SuppressWarnings("unused")
public class Util {

    private static final String TAG = "LibBluetooth";
    public static final int DELAY = 600;

    public static void TRACE(String message) {
        Log.d(TAG, message);
    }
    public static void ERROR(String message) {
        Log.e(TAG, message);
    }

    public static final class RequestCodes {
        public static final int BLUETOOTH = 1024;
        /**
         * Helpers' location permission request.
         */
        public static final int LOCATION = 2;
    }
}
