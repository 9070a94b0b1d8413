package com.lantara.android.shared.analytics

/**
 * The Segment analytics service of the source with this write key.
 */
class SegmentAnalytics(val writeKey: String) : AnalyticsService()
