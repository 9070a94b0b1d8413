package com.lantara.android.shared.analytics

import android.content.Context
import com.lantara.android.sdk.model.Company
import com.lantara.android.sdk.model.User
import com.lantara.android.sdk.model.temp.DriverRide

/**
 * Sends the app's analytics to every service added. Until initialize has run (dev builds never
 * run it) every call does nothing.
 */
class AnalyticsHelper private constructor() {

    private val services = mutableListOf<AnalyticsService>()
    private var initialized = false

    fun addAnalyticsService(service: AnalyticsService) {
        services.add(service)
    }

    fun initialize(context: Context) {
        initialized = true
    }

    @JvmOverloads
    fun track(context: Context?, event: String, properties: Map<String, Any?> = emptyMap()) {
        if (initialized) for (service in services) service.track(event, properties)
    }

    /**
     * The ride's id, type and status, to add more to.
     */
    fun getDefaultProperties(context: Context?, ride: DriverRide): MutableMap<String, Any?> =
        mutableMapOf("ride_id" to ride.id, "ride_type" to ride.type, "ride_status" to ride.status)

    fun getDefaultProperties(context: Context?, rideId: String?): MutableMap<String, Any?> =
        mutableMapOf("ride_id" to rideId)

    fun setUser(context: Context?, user: User?) {
        if (initialized) for (service in services) service.identify(user?.id)
    }

    fun setGroup(context: Context?, company: Company?) {
        if (initialized) for (service in services) service.group(company?.id)
    }

    companion object {
        private val helper by lazy { AnalyticsHelper() }

        fun getInstance(): AnalyticsHelper = helper
    }
}
