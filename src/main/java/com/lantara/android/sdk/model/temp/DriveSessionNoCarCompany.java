package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Permissions;

import java.util.List;

/** The driver's drive session: whether it is online, the permissions and the last location. */
public class DriveSessionNoCarCompany {

    private String id;
    private int active;
    private Permissions permissions;
    private List<Double> currentLoc;

    public String getId() { return id; }

    /** {@link com.lantara.android.sdk.model.DriveSession.SessionStatus#Online} or 0 (offline). */
    public int getActive() { return active; }

    public void setActive(int active) { this.active = active; }

    /** Null allows everything. */
    public Permissions getPermissions() { return permissions; }

    /** The last location as [lat, lng]. */
    public List<Double> getCurrentLoc() { return currentLoc; }
}
