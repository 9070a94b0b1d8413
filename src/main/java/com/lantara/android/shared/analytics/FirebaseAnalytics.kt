package com.lantara.android.shared.analytics

/**
 * The Firebase analytics service. Its event names are at most 40 letters, digits and
 * underscores, so "Driver Went Online" is logged as "driver_went_online".
 */
class FirebaseAnalytics : AnalyticsService() {

    override fun track(event: String, properties: Map<String, Any?>) {
        super.track(event.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').take(40), properties)
    }
}
