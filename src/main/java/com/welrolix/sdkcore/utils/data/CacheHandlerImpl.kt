package com.welrolix.sdkcore.utils.data

import android.util.LruCache
import com.welrolix.sdkcore.utils.network.ConnectionHandler

/**
 * Entries are stored as Any; T only types the result of getCachedItem.
 */
class CacheHandlerImpl<T>(connectionHandler: ConnectionHandler) {

    /**
     * Starts non-null from the constructor but may be set to null later.
     */
    var connectionHandler: ConnectionHandler? = connectionHandler

    val cacheSize: Int = 10 * 1024 * 1024 // 10 MiB


    val cache: LruCache<String, Any>? = null



    // Looks the item up, but no cached item is ever returned
    fun getCachedItem(itemId: String): T? {
        cache?.get(itemId)
        return null
    }







}
