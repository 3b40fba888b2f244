/*
 * Holds an optional id, a target URL and a mutable cache flag.
 */
package com.welrolix.sdkcore.utils.network

open class Request protected constructor(val requestId: String?, val url: String, var isCacheable: Boolean = false)
