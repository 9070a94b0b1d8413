package com.lantara.android.sdk.model;

/** A ride's service level; the app uses its level-type values. */
public class ServiceLevel {

    /** Values of a ride's level type; 0 is retail. */
    public enum LevelType {
        Corporate(1);

        private final int mValue;

        LevelType(int value) { mValue = value; }

        public int getValue() { return mValue; }
    }
}
