/*
 * Receives text typed into a notification's inline reply field and echoes it in a short toast.
 */
package com.daltaren.dating.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.widget.Toast;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the "reply_action" action is handled; the text is read from remote input under
        // "key_reply_message", and a missing bundle or reply shows nothing.
        if ("reply_action".equals(intent.getAction())) {
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput != null) {
                CharSequence reply = remoteInput.getCharSequence("key_reply_message");
                if (reply != null) {
                    Toast.makeText(context, "User ID: " + "\nMessage: " + reply, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
