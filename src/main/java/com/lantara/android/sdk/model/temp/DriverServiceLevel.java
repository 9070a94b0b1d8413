package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.ServiceLevel;

/** A ride's service level, by name. */
public class DriverServiceLevel extends ServiceLevel {

    private String name;

    public String getName() { return name; }
}
