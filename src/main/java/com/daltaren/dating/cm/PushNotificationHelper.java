package com.daltaren.dating.cm;

import android.content.Context;
import android.content.Intent;

import com.daltaren.dating.gcm.ColFirebaseMessagingService;
import com.daltaren.dating.gcm.GcmIntentService;

import java.util.Map;

/**
 * Handles what Firebase delivers to firebase.ColFirebaseMessagingService: a push's data is passed
 * as extras to GcmIntentService, which stores, notifies and rebroadcasts it; a new token is
 * registered with the server.
 */
public class PushNotificationHelper {

    private Context context;

    public PushNotificationHelper(Context context) {
        this.context = context;
    }

    public void handleData(Map<String, String> data) {
        Intent intent = new Intent(context, GcmIntentService.class);
        intent.setAction("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> entry : data.entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());
        context.startService(intent);
    }

    public void handleToken(String token) {
        ColFirebaseMessagingService.registerDevice(context, token);
    }
}
