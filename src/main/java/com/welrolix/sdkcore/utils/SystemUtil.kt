/*
 * Returns strictly increasing millisecond timestamps across threads; two calls within one
 * millisecond give t and t+1.
 */
package com.welrolix.sdkcore.utils

import java.util.Calendar

object SystemUtil {

    private var lastMillis = 0L

    fun syncedCurrentTimeMillis(): Long {
        synchronized(this) {
            val now = Calendar.getInstance().timeInMillis
            lastMillis =
                if (now <= lastMillis) lastMillis + 1 else now
            return lastMillis
        }
    }
}
