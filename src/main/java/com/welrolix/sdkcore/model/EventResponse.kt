/*
 * Deserialized tracking reply. A non-null Error field becomes an NRError built from
 * "tracking_error" and that message; otherwise there is no error.
 */
package com.welrolix.sdkcore.model

import com.google.gson.annotations.SerializedName
import com.welrolix.sdkcore.utils.NRError

class EventResponse {
    @SerializedName("Error")
    private var errorData: String? = null

    fun getError(): NRError? {
        return if (errorData != null) {
            NRError("tracking_error", errorData!!)
        } else null
    }
}
