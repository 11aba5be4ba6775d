/*
 * Fetches an InstanceID token for the SDK's project ID and hands it to Obberel.onRegisterDevice.
 * Any failure goes to the delegate's onFailToRegisterDevice instead.
 */
package com.obberel.libwindpix.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.obberel.libwindpix.Obberel;

public class RegistrationIntentService extends IntentService {
    private static String TAG = "Obberel";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The lock on the static TAG keeps two token fetches and their onRegisterDevice calls
            // from interleaving.
            synchronized (TAG) {
                Obberel.TRACE("registering with projectId " + Obberel.getProjectId());
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(Obberel.getProjectId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                // Notify SDK
                Obberel.onRegisterDevice(token);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in the block is reported here as text, including one thrown by
            // onRegisterDevice.
            Obberel.delegate.onFailToRegisterDevice(e.toString());
        }
    }

}
