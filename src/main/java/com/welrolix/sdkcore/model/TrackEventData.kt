/*
 * Names a tracked event and carries its active and recurring flags.
 */
package com.welrolix.sdkcore.model

open class TrackEventData(val eventName: String, var isActive: Boolean = true, var isReoccurring: Boolean = true)
