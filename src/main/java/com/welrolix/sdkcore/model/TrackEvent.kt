package com.welrolix.sdkcore.model

import com.google.gson.Gson

/**
 * Compile-time constant, so every usage inlines this exact string value.
 */
const val EventTrackTag = "eventTracking"

/**
 * An event to track: params holds the request parts (baseUri, eventName, identityParams,
 * httpHeaders) and the event's own params; toString is the JSON of the entries left in it.
 */
open class TrackEvent(val params: MutableMap<String, Any?> = mutableMapOf()) {
    override fun toString(): String = Gson().toJson(params)
}
