/*
 * Continuation interface exposing notify for a Notification and unregister for a Notifiable.
 */
package com.welrolix.sdkcore.utils

interface DispatchContinuation {
    fun notify(notification: Notification)
    fun unregister(notifiable: Notifiable)
}
