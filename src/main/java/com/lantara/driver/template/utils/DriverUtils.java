/*
 * Holds the driver's session, current ride, company and ride queue in static fields shared across
 * the process; session, ride and company are also saved as JSON in the default SharedPreferences.
 * Each of those getters returns the cached object and reads preferences only when the cache is
 * null, and each setter replaces the cache and writes the JSON. The ride queue and the offer flag
 * live only in memory, so they are lost when the process ends. setOffline resets all of this and
 * stops Zendrive, and per-ride stop counts are kept in preferences under a key built from the ride
 * id.
 */
package com.lantara.driver.template.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantara.android.sdk.api.GsonRequest;
import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.RideQueue;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverRide;
import com.google.gson.Gson;
import com.zendrive.sdk.Zendrive;
import com.zendrive.sdk.ZendriveOperationCallback;
import com.zendrive.sdk.ZendriveOperationResult;

import java.util.List;

public class DriverUtils {
    private static final String PREF_DRIVE_SESSION_HIGH_ACCURACY = "drive_session_high_accuracy";
    private static final String PREF_DRIVE_SESSION = "drive_session";
    private static final String PREF_RIDE = "ride";
    private static final String PREF_COMPANY = "company";

    private static Company sCompany;
    private static DriverRide sRide;
    private static DriveSessionNoCarCompany sDriveSession;
    private static RideQueue sRideQueue;
    private static boolean isOfferShowing;

    private static final String PREF_RIDE_STOP_COUNT_PREFIX = "ride_stop_count_";
    private static final String PREF_RIDE_WAIT_TIME_PREFIX = "ride_wait_time_";
    private static boolean isRefreshingRides;


    private static SharedPreferences getSharedPreferences(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isDriveSessionHighAccuracy(Context context){
        return getSharedPreferences(context).getBoolean(PREF_DRIVE_SESSION_HIGH_ACCURACY, false);
    }

    public static void setDriveSessionHighAccuracy(Context context, boolean highAccuracy){
        getSharedPreferences(context).edit().putBoolean(PREF_DRIVE_SESSION_HIGH_ACCURACY, highAccuracy).apply();
    }

    /**
     * With nothing stored, getString yields "" and Gson returns null for empty input. The cache
     * then stays null, and every call reads preferences again until a session is set. A stored
     * null is written as the JSON text "null" and also reads back as null.
     */
    public static DriveSessionNoCarCompany getDriveSession(Context context){
        if(sDriveSession != null)
            return sDriveSession;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sDriveSession = new Gson().fromJson(prefs.getString(PREF_DRIVE_SESSION, ""), DriveSessionNoCarCompany.class);
    }

    public static void setDriveSession(Context context, DriveSessionNoCarCompany driveSession){
        sDriveSession = driveSession;
        // commit writes synchronously on the calling thread, so the session is on disk before this
        // returns; setCompany uses apply, which writes in the background.
        getSharedPreferences(context).edit().putString(PREF_DRIVE_SESSION, new Gson().toJson(driveSession)).commit();
    }

    public static DriverRide getRide(Context context){
        if(sRide != null)
            return sRide;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sRide = new Gson().fromJson(prefs.getString(PREF_RIDE, ""), DriverRide.class);
    }

    public static void setRide(Context context, DriverRide ride){
        sRide = ride;
        // Dates in the stored ride use the service's pattern with milliseconds and a Z, in UTC, as
        // getRide reads them.
        Gson gson = GsonRequest.GSON;
        getSharedPreferences(context).edit().putString(PREF_RIDE, gson.toJson(ride)).commit();
    }

    /**
     * The context is unused; the queue is kept only in the static field and starts null in a new
     * process.
     */
    public static RideQueue getRideQueue(Context context){
        return sRideQueue;
    }

    public static void setRideQueue(Context context, RideQueue rideQueue){
        sRideQueue = rideQueue;
    }

    public static boolean isDriveSessionOnline(DriveSessionNoCarCompany session){
        // True only for a non-null session whose active status equals the Online value; a null
        // session counts as offline.
        if(session == null || session.getActive() != DriveSession.SessionStatus.Online.getValue())
            return false;
        return true;
    }

    public static Company getCompany(Context context){
        if(sCompany != null)
            return sCompany;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sCompany = new Gson().fromJson(prefs.getString(PREF_COMPANY, ""), Company.class);
    }

    public static void setCompany(Context context, Company company){
        sCompany = company;
        getSharedPreferences(context).edit().putString(PREF_COMPANY, new Gson().toJson(company)).apply();
    }

    /**
     * Clears the cached and stored session, ride and company, the in-memory queue and the offer
     * flag, then stops Zendrive. Each stored value is rewritten as JSON null rather than removed.
     */
    public static void setOffline(Context context){
        setDriveSession(context, null);
        setRideQueue(context, null);
        setRide(context, null);
        setCompany(context, null);
        setOfferShowing(false);
        stopZendrive(context);
    }

    private static void stopZendrive(Context context) {
        // Runs only when the Zendrive SDK is set up: it stops the session, calls
        // TripManager.goOffDuty, then tears the SDK down with a callback that ignores the result.
        if (Zendrive.isSDKSetup(context)) {
            Zendrive.stopSession(context);
            TripManager.INSTANCE.goOffDuty(context);
            // Stop and teardown
            Zendrive.teardown(context, new ZendriveOperationCallback() {
                @Override
                public void onCompletion(ZendriveOperationResult zendriveOperationResult) {

                }
            });
        }
    }

    /**
     * Read, increment and write on a key per ride: the first call for ride "a1" stores 1 under
     * "ride_stop_count_a1", and the next stores 2.
     */
    public static void addStop(Context context, String rideId) {
        int stopCount = getStopCount(context, rideId);
        stopCount++;
        getSharedPreferences(context).edit().putInt(PREF_RIDE_STOP_COUNT_PREFIX + rideId, stopCount).apply();
    }

    public static int getStopCount(Context context, String rideId) {
        return getSharedPreferences(context).getInt(PREF_RIDE_STOP_COUNT_PREFIX + rideId, 0);
    }

    public static boolean isOfferShowing() {
        return isOfferShowing;
    }

    public static void setOfferShowing(boolean showing) {
        isOfferShowing = showing;
    }

    /**
     * Creates the queue on first use. With append the rides are added to the named list; otherwise
     * that list is replaced by the given one. A queue name other than the three listed changes
     * nothing.
     */
    public static void setRideQueue(String queue, List<DriverRide> rides, boolean append) {
        if(sRideQueue == null)
            sRideQueue = new RideQueue();
        switch (queue) {
            case "available":
                if(append)
                    sRideQueue.getAvailable().addAll(rides);
                else
                    sRideQueue.setAvailable(rides);
                break;
            case "pending":
                if(append)
                    sRideQueue.getPending().addAll(rides);
                else
                    sRideQueue.setPending(rides);
                break;
            case "accepted":
                if(append)
                    sRideQueue.getAccepted().addAll(rides);
                else
                    sRideQueue.setAccepted(rides);
                break;
        }
    }

    /**
     * Creates an empty queue if none exists. An unknown type returns null, and onDemand and future
     * can be read here although setRideQueue with a queue name cannot fill them.
     */
    public static List<DriverRide> getRidesByType(String rideType) {
        if(sRideQueue == null)
            sRideQueue = new RideQueue();
        switch (rideType) {
            case "onDemand": {
                return sRideQueue.getOnDemand();
            }
            case "future": {
                return sRideQueue.getFuture();
            }
            case "pending": {
                return sRideQueue.getPending();
            }
            case "accepted": {
                return sRideQueue.getAccepted();
            }
            case "available": {
                return sRideQueue.getAvailable();
            }
        }
        return null;
    }


}
