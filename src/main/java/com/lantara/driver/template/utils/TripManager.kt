/*
 * Keeps one shared trip state for the driver and replaces it whole on each duty or passenger
 * transition. After each replacement it calls ZendriveManager.updateZendriveInsurancePeriod with
 * the context. Every transition is @Synchronized on this object, so a replacement and its
 * follow-up call finish before another transition starts.
 */
package com.lantara.driver.template.utils

import android.content.Context
import com.lantara.driver.template.model.TripState

object TripManager {

    /**
     * This is a public var, so code outside these methods can also replace it. It starts off duty
     * with zero counts.
     */
    var state = TripState(false, 0,0, "")

    @Synchronized
    fun acceptNewPassengerRequest(context: Context) {
        state = TripState(state.isUserOnDuty, 1, 0, state.trackingId)
        ZendriveManager.updateZendriveInsurancePeriod(context)
    }

    @Synchronized
    fun pickupAPassenger(context: Context, rideId: String) {
        if (state.passengersWaitingForPickup < 0) return
        // Swaps the tracking id for rideId. Later transitions other than goOnDuty carry rideId
        // forward.
        state = TripState(state.isUserOnDuty, 0, 1, rideId)
        ZendriveManager.updateZendriveInsurancePeriod(context)
    }

    @Synchronized
    fun cancelARequest(context: Context) {
        if (state.passengersWaitingForPickup < 0) return
        state = TripState(state.isUserOnDuty, 0, 0, state.trackingId)
        ZendriveManager.updateZendriveInsurancePeriod(context)
    }

    @Synchronized
    fun dropAPassenger(context: Context) {
        if (state.passengersInCar < 0) return
        state = TripState(state.isUserOnDuty, 0, 0, state.trackingId)
        ZendriveManager.updateZendriveInsurancePeriod(context)
    }

    @Synchronized
    fun goOnDuty(context: Context, trackingId: String) {
        state = TripState(true, 0, 0, trackingId)
        ZendriveManager.updateZendriveInsurancePeriod(context)
    }

    @Synchronized
    fun goOffDuty(context: Context) {
        state = TripState(false, 0, 0, state.trackingId)
        ZendriveManager.updateZendriveInsurancePeriod(context)
    }
}
