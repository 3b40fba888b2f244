/*
 * Callback-based provider that turns one input into an output asynchronously.
 */
package com.welrolix.sdkcore.utils

interface AsyncDataProvider<in IT, out OT> {
    fun provide(info: IT, callback: Completion<OT>)
}
