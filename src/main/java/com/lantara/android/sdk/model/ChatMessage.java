package com.lantara.android.sdk.model;

import java.util.Date;

/** One chat message: its author's user id, its text and when it was sent. Equality is identity. */
public class ChatMessage {

    private String user;
    private String message;
    private Date date;

    public ChatMessage() {
    }

    /** A message not yet sent, by the user with the given id. */
    public ChatMessage(String message, String user) {
        this.message = message;
        this.user = user;
    }

    /** The author's user id. */
    public String getUser() { return user; }

    public String getMessage() { return message; }

    public Date getDate() { return date; }
}
