package com.lantara.android.sdk.model.temp;

/** A ride as the charge request returns it. */
public class DriverEndedRide extends DriverRide {
}
