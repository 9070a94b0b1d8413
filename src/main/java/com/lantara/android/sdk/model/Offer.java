package com.lantara.android.sdk.model;

import java.util.Date;

/** An offer of a ride to this driver. */
public class Offer {

    private Date autoAssignExpireTime;

    /** When the offer runs out. */
    public Date getAutoAssignExpireTime() { return autoAssignExpireTime; }
}
