// Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase.iid).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An ordinary service told through onTokenRefresh when the instance id token changes.
 */
public abstract class FirebaseInstanceIdService extends Service {

    /**
     * Does nothing unless overridden.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
