/*
 * Stand-in for Google Cloud Messaging's client (com.google.android.gms:play-services-gcm), which no
 * registry here serves. It keeps only what the app calls: register() hands out one id for this
 * install (kept in the app's preferences), and getMessageType() reads a push intent's type. Push
 * messages themselves reach the app as broadcasts to GcmBroadcastReceiver.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFERENCES = "gcm_stand_in";
    private static final String KEY_ID = "registration_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The same id on every call for this install; a new install gets a new one. */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_ID, null);
        if (id == null) {
            // Made here from a random UUID, with the sender ids unused; the real client gets the
            // id from Google's servers.
            id = "APA91" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    /** The "message_type" extra of a push intent; a plain data message has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
