package com.welrolix.sdkcore.utils

interface Notifiable {

    @JvmDefault
    fun notifications():ArrayList<String> = arrayListOf()

    fun onNotify(notification: Notification, dispatcher: DispatchContinuation)
}
