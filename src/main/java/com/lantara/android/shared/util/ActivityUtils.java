package com.lantara.android.shared.util;

/**
 * Whether the app is in view: how many of its activities are resumed and not yet stopped, and
 * whether the chat screen is one of them. Written on the main thread, read from services.
 */
public class ActivityUtils {

    private static volatile int sOpenActivities;
    private static volatile boolean sInChat;

    public static void setInChat(boolean inChat) {
        sInChat = inChat;
    }

    public static boolean isInChat() {
        return sInChat;
    }

    public static synchronized void incrementOpenActivities() {
        sOpenActivities++;
    }

    public static synchronized void decrementOpenActivities() {
        sOpenActivities--;
    }

    public static int getOpenActivities() {
        return sOpenActivities;
    }
}
