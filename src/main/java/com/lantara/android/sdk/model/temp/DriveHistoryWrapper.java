package com.lantara.android.sdk.model.temp;

import java.util.List;

/** A page of the driver's ride history, and how many rides it holds in all. */
public class DriveHistoryWrapper {

    private int total;
    private List<RideNoAcceptedDriver> list;

    public int getTotal() { return total; }

    public List<RideNoAcceptedDriver> getList() { return list; }
}
