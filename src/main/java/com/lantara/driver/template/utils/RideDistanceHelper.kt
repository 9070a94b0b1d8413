package com.lantara.driver.template.utils

import java.util.HashMap

/**
 * A class to track distance in real time for running rides
 * When a ride is started, it should be added
 * Distance updates passed to this helper are added to every tracked ride
 * When a ride is ended, it should be removed
 */
object RideDistanceHelper{

    private val rides = HashMap<String, Double>()
    /**
     * Add a ride to be tracked
     */
    fun addRide(rideId: String){
        // Adding a ride twice keeps its accumulated distance instead of resetting it.
        if(rides.containsKey(rideId)) return
        rides[rideId] = 0.0
    }

    /**
     * Add a distance update
     * This will iterate through all running rides and update distance
     */
    fun addDistance(distance: Double){
        //For each ride, add the distance
        for(prop in rides){
            val k = prop.key
            val d = prop.value
            // Replacing the value of an existing key is not a structural change, so updating
            // inside the loop is allowed. With two rides, addDistance(1.5) adds 1.5 to both.
            rides[k] = (d + distance)
        }
    }

    /**
     * Get the tracked distance for a ride
     */
    fun getDistance(rideId: String): Double{
        // An unknown or removed ride reads 0.0, the same as a freshly added one.
        return rides[rideId] ?: 0.0
    }

    /**
     * Remove a ride
     */
    fun removeRide(rideId: String) {
        if(!rides.containsKey(rideId)) return
        rides.remove(rideId)
    }

    /**
     * How many rides are being tracked
     */
    fun getNumRides(): Int{
        return rides.size
    }
}
