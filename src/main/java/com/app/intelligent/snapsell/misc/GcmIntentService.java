package com.app.intelligent.snapsell.misc;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles GCM intents from GcmBroadcastReceiver and passes data messages on to the app as an
 * ordered broadcast.
 */
public class GcmIntentService extends IntentService {
    public static final String BROADCAST = "com.app.intelligent.snapsell.ordered.NoticeService.BROADCAST";
    private static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras is dropped without logging.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.i(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Intent i = new Intent(BROADCAST);
                i.putExtras(extras);
                // An ordered broadcast lets receivers run by priority and stop it from reaching
                // later ones. The package keeps it inside this app's own receivers.
                i.setPackage(getPackageName());
                sendOrderedBroadcast(i,null);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Runs on every path, including empty extras, so the wake lock held for this intent is
        // released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
