/*
 * Adds kbName and accountName to the tracking params. Setting either to a non-null value stores it
 * and appends it as a query parameter to the builder, if one is already set. Null keeps the old
 * value.
 */
package com.welrolix.sdkcore.model

class BotBaseTrackParams : BaseTrackParams(){

    var kbName: String? = null
        set(value) {
            if (value != null) {
                field = value
                baseUri?.appendQueryParameter("kbName", value)
            }
        }

    var accountName: String? = null
        set(value) {
            if (value != null) {
                field = value
                baseUri?.appendQueryParameter("accountName", value)
            }
        }
}
