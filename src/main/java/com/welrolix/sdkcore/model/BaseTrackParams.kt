/*
 * Holds tracking headers and a URI builder; setting a non-null builder appends the tracking path,
 * and null is ignored.
 */
package com.welrolix.sdkcore.model

import android.net.Uri

open class BaseTrackParams {

    open var baseUri: Uri.Builder? = null
        set(value) {value?.run{ appendEncodedPath("api/analytics/v1/track/event")}?.also { field = it }}

    var headers: Map<String, String>? = null
}
