package com.lantara.android.sdk.model;

import java.util.List;

/** The chat of a ride between its rider and its driver. */
public class Chat {

    private List<ChatMessage> messages;
    private int driverChatUnread;

    /** The messages, oldest first. */
    public List<ChatMessage> getMessages() { return messages; }

    /** How many of the rider's messages the driver has not read. */
    public int getDriverChatUnread() { return driverChatUnread; }
}
