/*
 * Listener contract: the notification names it wants, and a handler.
 */
package com.welrolix.sdkcore.utils

interface Notifiable {

    fun notifications():ArrayList<String> = arrayListOf()

    fun onNotify(notification: Notification, dispatcher: DispatchContinuation)
}
