package com.lantara.android.shared.util;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The push token the backend sends this device's notifications to.
 */
public class PushUtils {

    public static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
