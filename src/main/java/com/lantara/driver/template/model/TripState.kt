package com.lantara.driver.template.model

/**
 * The driver's trip state that TripManager replaces on each transition: on duty or not, how many
 * passengers wait for pickup or sit in the car, and the id the insurance periods are tracked by.
 */
data class TripState(val isUserOnDuty: Boolean, val passengersWaitingForPickup: Int,
                     val passengersInCar: Int, val trackingId: String)
