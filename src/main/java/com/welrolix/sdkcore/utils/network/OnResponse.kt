/*
 * Callback for request results; both handlers do nothing by default.
 */
package com.welrolix.sdkcore.utils.network

import com.welrolix.sdkcore.utils.NRError

interface OnResponse<T> {
    fun onResponse(response: T) {}
    fun onError(error: NRError) {}
}
