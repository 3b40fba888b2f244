/*
 * Listener whose handleEvent does nothing by default, so implementers override it only when
 * needed.
 */
package com.welrolix.sdkcore.utils

interface EventListener{
    fun handleEvent(name: String, event: Event){

    }
}
