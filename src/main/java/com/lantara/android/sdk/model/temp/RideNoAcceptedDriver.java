package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Ride;

/** A row of the driver's ride history. */
public class RideNoAcceptedDriver extends Ride {
}
