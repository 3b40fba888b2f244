/*
 * Collects string parameters for one tracked event, identified by trackKey. The named properties
 * read and write entries of the params map, and toString renders the map as JSON.
 */
package com.welrolix.sdkcore.model

import com.google.gson.Gson

open class EventParams (@TrackParamsConstants.TrackKeys val trackKey:String) {

    var params: MutableMap<String, String?> = mutableMapOf()
    var aiAccountName:String?
        get() = params["aiAccountName"]
        set(value){params["aiAccountName"] = value}

    var chatProvider:String?
        get() = params["chatProvider"]
        set(value){params["chatProvider"] = value}

    /**
     * Each call writes mobilePlatform into params before serializing, so rendering also changes
     * the map.
     */
    override fun toString(): String {
        params["mobilePlatform"] = "Android"
        return Gson().toJson(params)
    }
}
