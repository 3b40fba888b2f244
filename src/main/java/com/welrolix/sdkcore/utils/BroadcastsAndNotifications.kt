/*
 * Kotlin extensions on Context that send, register and unregister intents through
 * LocalBroadcastManager. The receiver returned by registerCast must be passed to unregisterCast to
 * stop delivery.
 */
package com.welrolix.sdkcore.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager

fun Context.broadcast(notification: String, data: Map<String, String>? = null) {

    val intent = Intent(notification)

    // Each map entry becomes a string extra under its own key; a null map sends a bare intent.
    data?.let { data -> for (dt in data) intent.putExtra(dt.key, dt.value) }

    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
}

fun Context.broadcastSync(notification: String) {

    // Unlike broadcast, this delivers to matching receivers before it returns.
    LocalBroadcastManager.getInstance(this).sendBroadcastSync(Intent(notification))

}

fun Context.unregisterCast(castReceiver: BroadcastReceiver) {

    LocalBroadcastManager.getInstance(this).unregisterReceiver(castReceiver)

}

inline fun Context.registerCast(crossinline onNotify: (intent: Intent, context: Context) -> Unit, vararg notifications: String): BroadcastReceiver {

    val castReceiver = object : BroadcastReceiver() {
        // Skips delivery when the context is null or the action is not one of the registered
        // notifications.
        override fun onReceive(context: Context?, intent: Intent?) {

            (if (context != null && notifications.contains(intent?.action)) intent else null)?.let { onNotify.invoke(it, context!!) }

        }
    }

    val filter = IntentFilter()

    notifications.forEach { filter.addAction(it) }

    LocalBroadcastManager.getInstance(this).registerReceiver(castReceiver, filter)

    return castReceiver
}
