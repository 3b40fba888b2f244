/*
 * A suspending callback that receives a finished response of raw bytes.
 */
package com.welrolix.sdkcore.utils.network

internal interface CompletionResponse {

    suspend fun onComplete(result:Response<ByteArray>)
}
