package com.lantara.android.shared.util;

import android.content.Context;

import com.google.gson.Gson;
import com.lantara.android.sdk.model.User;

/**
 * The signed-in user, kept as JSON in the preferences file "lantara_shared" under key "user".
 */
public class UserUtils {

    private static final String KEY_USER = "user";

    public static void setUser(Context context, User user) {
        SessionUtils.getPreferences(context).edit().putString(KEY_USER, new Gson().toJson(user)).apply();
    }

    /**
     * The stored user, or null when none is.
     */
    public static User getUser(Context context) {
        return new Gson().fromJson(SessionUtils.getPreferences(context).getString(KEY_USER, null), User.class);
    }

    public static void invalidateUser(Context context) {
        SessionUtils.getPreferences(context).edit().remove(KEY_USER).apply();
    }

    /**
     * True when the user id is the signed-in user's.
     */
    public static boolean isCurrentUser(Context context, String userId) {
        User user = getUser(context);
        return user != null && user.getId() != null && user.getId().equals(userId);
    }
}
