package com.lantara.android.sdk.model;

/** A driver's drive session (online period); the app uses its status values only. */
public class DriveSession {

    /** Values of a drive session's "active" field; 0 is offline. */
    public enum SessionStatus {
        Online(1);

        private final int mValue;

        SessionStatus(int value) { mValue = value; }

        public int getValue() { return mValue; }
    }
}
