// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid): the token is made on
// first use and held in memory until the instance id is deleted.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * This app instance's push token.
 */
public final class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return mToken;
    }

    /**
     * Drops the instance id and its token; the next getToken makes a new one, as Firebase does.
     */
    public synchronized void deleteInstanceId() {
        mToken = null;
    }
}
