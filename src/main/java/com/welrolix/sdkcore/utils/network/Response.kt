/*
 * Pairs a data-or-error result with the request that produced it, and passes on that request's id
 * and cache flag.
 */
package com.welrolix.sdkcore.utils.network

import com.welrolix.sdkcore.utils.DataStructure
import com.welrolix.sdkcore.utils.NRError

class Response<T> @JvmOverloads constructor(val request: Request, data: T? = null, error: NRError? = null): DataStructure<T>(data, error) {

    constructor(request: Request, error: NRError): this(request, null, error)
    fun requestId() = request.requestId
    fun isCacheable() = request.isCacheable
}
