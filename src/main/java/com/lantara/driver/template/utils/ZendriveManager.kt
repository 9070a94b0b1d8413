package com.lantara.driver.template.utils

import android.content.Context
import com.zendrive.sdk.Zendrive

/**
 * Keeps Zendrive's insurance period in step with TripManager's state: off duty stops the period,
 * on duty with no passenger is period 1, a passenger waiting for pickup is period 2 and a
 * passenger in the car is period 3, both tracked by the trip's id.
 */
object ZendriveManager {

    fun updateZendriveInsurancePeriod(context: Context) {
        val state = TripManager.state
        when {
            !state.isUserOnDuty -> Zendrive.stopPeriod(context, null)
            state.passengersInCar > 0 -> Zendrive.startDriveWithPeriod3(context, state.trackingId, null)
            state.passengersWaitingForPickup > 0 -> Zendrive.startDriveWithPeriod2(context, state.trackingId, null)
            else -> Zendrive.startPeriod1(context, null)
        }
    }
}
