package com.welrolix.sdkcore.utils.network

/** Interface for a [ConnectionHandler] - responsible of opening Http connection and retrieving data as [ByteArray]. */
interface ConnectionHandler {
    
    fun openConnection(): Response<ByteArray>

    /**
     * Returns a ConnectionHandler, so calls can chain into openConnection.
     */
    fun setRequest(request: HttpRequest): ConnectionHandler
    fun getRequest(): HttpRequest

    fun setTimeout(timeout: Int)
}
