/*
 * Contract for sending one event, described by its params, for tracking.
 */
package com.welrolix.sdkcore.model

interface EventTracker {
    fun trackEvent(eventParams: EventParams)
}
