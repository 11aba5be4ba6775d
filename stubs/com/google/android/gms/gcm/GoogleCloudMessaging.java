package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Stand-in for Google Cloud Messaging (backed by Google's servers, not served): message types come
 * from the intent's "message_type" extra, and registration ids from the InstanceID stand-in;
 * unregistering drops the install's id, so the next registration gets a new one.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return null;
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("MISSING_SENDER");
        return InstanceID.getInstance(context).getToken(String.join(",", senderIds), INSTANCE_ID_SCOPE);
    }

    public void unregister() throws IOException {
        InstanceID.getInstance(context).deleteInstanceID();
    }
}
