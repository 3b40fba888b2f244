/*
 * Holds a cached value with its id and an absolute expiry time in milliseconds, where -1 means it
 * never expires.
 */
package com.welrolix.sdkcore.utils.data

import android.util.Log

internal class CacheableData @JvmOverloads constructor(val id:String, private val expiration:Long = -1, val data: Any? = null) {

    var isExpired = false
        internal set

    fun isExpired(now:Long):Boolean {

        // Expiry is sticky: once set true, it stays true for any later now.
        isExpired = isExpired || (expiration != -1L && expiration < now)

        val expirationLog = if (expiration == -1L) "will not be expired" else "expires in: ${expiration - now}"

        Log.v("coroutines", "id:$id, isExpired = $isExpired, $expirationLog")

        return isExpired
    }
}
