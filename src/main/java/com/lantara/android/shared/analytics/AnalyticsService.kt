package com.lantara.android.shared.analytics

/**
 * A service analytics go to. No outside one can be reached from here, so each service keeps
 * what it is sent in memory: the events with their properties, the user and the group.
 */
abstract class AnalyticsService {

    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    var userId: String? = null
        private set
    var groupId: String? = null
        private set

    open fun track(event: String, properties: Map<String, Any?>) {
        events.add(event to properties)
    }

    fun identify(userId: String?) {
        this.userId = userId
    }

    fun group(groupId: String?) {
        this.groupId = groupId
    }
}
