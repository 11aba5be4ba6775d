/*
 * Holds two optional flags and renders them as a JSON object in toString; a null flag leaves its
 * key out, and a serialization failure is logged and yields an empty string.
 */
package com.ixnoro.libbluetooth.utils;

import android.util.Log;

import org.json.JSONObject;

public class Configuration {
    private static final String TAG = Configuration.class.getSimpleName();

    public Boolean bluetooth;
    public Boolean location;

    @Override
    public String toString() {
        String data = "";

        try {
            JSONObject object = new JSONObject();
            object.put("bluetooth", bluetooth);
            object.put("location", location);

            data = object.toString();
        }
        catch (Exception e) {
            Log.e(TAG, "Configuration toString: ", e);
        }

        return data;
    }
}
