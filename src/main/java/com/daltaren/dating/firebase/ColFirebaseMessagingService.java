package com.daltaren.dating.firebase;

import com.daltaren.dating.cm.PushNotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ColFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = ColFirebaseMessagingService.class.getSimpleName();

	private PushNotificationHelper notifier;

	/**
	 * Created on first use and then kept, so every callback of this service instance shares one
	 * helper.
	 */
	private PushNotificationHelper getNotifier() {
        if(notifier == null) {
			notifier = new PushNotificationHelper(this);
		}
		return notifier;
	}

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            // Messages with an empty data map never reach the helper.
            getNotifier().handleData(remoteMessage.getData());
        }

    }

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		// New tokens go to the same helper as incoming data.
		getNotifier().handleToken(token);
	}
}
