package com.welrolix.sdkcore.utils.data

import android.util.Log
import android.util.LruCache

internal fun LruCache<String, CacheableData>.clearExpired(now: Long):LruCache<String, CacheableData>{

    Log.v("coroutines", "starting clearExpired ..")

    // Filters a snapshot copy, so remove() never changes the map being iterated.
    val entries = snapshot()

    entries.filter { it.value.isExpired(now) }.forEach { entry ->
        Log.d("coroutines", "clearExpired: removing = ${entry.key}")
        remove(entry.key)
    }

    return this
}
