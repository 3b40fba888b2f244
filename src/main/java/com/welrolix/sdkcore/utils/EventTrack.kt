/*
 * Turns a tracking event into an HTTP request: it takes the base URI, event name, identity data
 * and headers out of the event's params, then adds the event's own text as a query parameter.
 */
package com.welrolix.sdkcore.utils

import android.net.Uri
import com.welrolix.sdkcore.model.TrackEvent
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.prepareHttpRequest

fun eventTrackingRequest(trackEvent: TrackEvent): HttpRequest {
    val params = trackEvent.params
    // Removing keys changes the event's params map, and the cast throws unless "baseUri" holds a
    // Uri.Builder.
    return (params.remove("baseUri") as Uri.Builder).run {
        appendQueryParameter("eventName", params.remove("eventName") as String?)
        appendQueryParameter("identityParams", params.remove("identityParams") as String?)
        var headers: MutableMap<String, String>? = null
        try {
            @Suppress("UNCHECKED_CAST")
            headers =  params.remove("httpHeaders") as MutableMap<String, String>
        } catch (e: ClassCastException) {
            // missing or malformed headers are sent without
            headers = null
        }
        // This runs after the removals above, so it reads the event with those keys already gone.
        appendQueryParameter("eventParams", trackEvent.toString())
        prepareHttpRequest(this, headers)
    }
}
