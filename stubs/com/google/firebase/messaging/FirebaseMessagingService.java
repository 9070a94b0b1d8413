// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase.messaging).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An ordinary service; a message is delivered, as FCM would, by calling onMessageReceived.
 */
public abstract class FirebaseMessagingService extends Service {

    /**
     * Called for each data message; does nothing unless overridden.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
