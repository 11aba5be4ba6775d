/*
 * Static helpers that write debug and error messages to the Android log under a single fixed tag.
 */
package com.ixnoro.libmusic;

import android.util.Log;

//*****************************************************************************
// Logging
//*****************************************************************************
public class Util {

	private static final String TAG = "LibMusic";
	
    public static void TRACE(String message) {
        Log.d(TAG, message);
    }

    public static void ERROR(String message) {    	
        Log.e(TAG, message);
    }
}
