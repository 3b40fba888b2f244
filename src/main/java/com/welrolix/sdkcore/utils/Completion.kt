/*
 * Delivers one asynchronous result; in T lets a Completion of Any serve any T.
 */
package com.welrolix.sdkcore.utils

/**
 * Receives the result of an asynchronous call.
 */
fun interface Completion<in T> {
    fun onComplete(result: T)
}
