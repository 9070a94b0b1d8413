package com.lantara.android.sdk.model.data;

import java.util.Date;

/** A page of a list: its size, and the last item already loaded (its id and scheduled time). */
public class PagingParams {

    private int perPage;
    private String startId;
    private Date startTime;

    public void setPerPage(int perPage) { this.perPage = perPage; }

    public void setStartId(String startId) { this.startId = startId; }

    public void setStartTime(Date startTime) { this.startTime = startTime; }
}
