package com.lantara.android.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Deep links that open the app. Nothing happens until initialize has run, so builds with deep
 * links turned off can call the rest freely.
 */
public class DeepLinkUtils {

    private static boolean sInitialized;
    private static Uri sLink;

    public static void initialize(Context context) {
        sInitialized = true;
    }

    /**
     * Starts a session on the link the activity was opened with, if any.
     */
    public static void startSession(Activity activity) {
        if (sInitialized && activity.getIntent() != null && activity.getIntent().getData() != null) {
            sLink = activity.getIntent().getData();
        }
    }

    /**
     * Makes a link that reaches a running activity the one its next session reads.
     */
    public static void setIntent(Activity activity, Intent intent) {
        if (sInitialized) {
            activity.setIntent(intent);
        }
    }
}
