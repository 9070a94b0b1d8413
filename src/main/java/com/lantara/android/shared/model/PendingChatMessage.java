package com.lantara.android.shared.model;

import com.lantara.android.sdk.model.ChatMessage;

/**
 * A chat message the driver wrote that the backend has not confirmed yet: being sent, or failed.
 */
public class PendingChatMessage extends ChatMessage {

    private boolean mSending = true;
    private boolean mFailed;

    public PendingChatMessage(String message, String userId) {
        super(message, userId);
    }

    public boolean getSending() {
        return mSending;
    }

    public void setSending(boolean sending) {
        mSending = sending;
    }

    public boolean getFailed() {
        return mFailed;
    }

    public void setFailed(boolean failed) {
        mFailed = failed;
    }
}
