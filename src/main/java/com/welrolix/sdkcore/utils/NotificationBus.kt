/*
 * Wraps LocalBroadcastManager so callers can subscribe to named actions and get back a string id
 * for later removal. Each register overload wraps the caller's handler in a receiver that rechecks
 * the action against its own copy of the names. It then registers that receiver for those actions
 * and stores it in the shared receivers map under the id. unregister and unregisterAll find
 * receivers only through that map, while notify and notifySync hand posting to the context's
 * broadcast and broadcastSync.
 */
package com.welrolix.sdkcore.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

object NotificationBus {

    // Registered receivers, keyed by the id handed back from register()
    @PublishedApi
    internal val receivers = ConcurrentHashMap<String, BroadcastReceiver>()

    fun register(notifications: Array<String>, context: Context, receiver: BroadcastReceiver): String {
        // The id is the synced clock time in milliseconds as decimal text, and it doubles as the
        // key in receivers.
        val id = SystemUtil.syncedCurrentTimeMillis().toString()
        // Copying means later changes the caller makes to its array do not affect this receiver's
        // action check.
        val copy = notifications.copyOf()
        // Forwards only the registered actions, with the extras passed on as strings
        val castReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null
                    && context != null
                    && copy.contains(intent.action))
                    receiver.onReceive(context, Intent(intent.action).apply {
                        intent.extras?.keySet()?.forEach {
                            // A non-String extra is replaced by its own key, so an Int extra
                            // count=5 arrives as count="count". A broadcast with null extras
                            // passes on none.
                            putExtra(it, intent.extras?.get(it) as? String ?: it)
                        }
                    })
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(castReceiver, IntentFilter().apply { copy.forEach { addAction(it) } })
        receivers[id] = castReceiver
        Log.d("removableSystem", "registered receiver $id")
        return id
    }

    @Synchronized
    fun register(context: Context, vararg notifications: String, onNotify: ((context: Context, extra: String) -> Unit)): String {
        val id = SystemUtil.syncedCurrentTimeMillis().toString()
        val copy = notifications.copyOf()
        val castReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null
                    && context != null
                    && copy.contains(intent.action)) {
                    // The second argument is the action name, not any extra value from the intent.
                    onNotify(context, intent.action ?: "Intent action")
                }
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(castReceiver, IntentFilter().apply { copy.forEach { addAction(it) } })
        receivers[id] = castReceiver
        Log.d("removableSystem", "registered receiver $id")
        return id
    }

    @Synchronized
    fun register(context: Context, vararg notifications: String, onNotify: ((context: Context, extra: String, extras: Map<String, String>) -> Unit)): String {
        val id = SystemUtil.syncedCurrentTimeMillis().toString()
        val copy = notifications.copyOf()
        val castReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null
                    && context != null
                    && copy.contains(intent.action)) {
                    // Extras follow the same String rule as the array overload, and a broadcast
                    // with no extras yields an empty map.
                    val data = intent.extras?.keySet()?.map {
                        it to (intent.extras?.get(it) as? String ?: it)
                    }?.toMap() ?: emptyMap()
                    onNotify(context, intent.action ?: "Intent action", data)
                }
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(castReceiver, IntentFilter().apply { copy.forEach { addAction(it) } })
        receivers[id] = castReceiver
        Log.d("removableSystem", "registered receiver $id")
        return id
    }

    fun unregister(context: Context, id: String) {
        receivers[id]?.let {
            Log.d("removableSystem", "unregister receiver $id")
            context.unregisterCast(it) }
        // Removal also runs for an unknown id, which leaves the map unchanged.
        receivers.remove(id)
    }

    fun notify(context: Context, notification: String, data: Map<String, String>? = null) {
        Log.d("removableSystem", "post $notification")
        context.broadcast(notification, data)
    }

    fun notifySync(context: Context, notification: String) {
        Log.d("removableSystem", "notifySync $notification")
        context.broadcastSync(notification)
    }

    // With no ids given, every registered receiver is removed
    fun unregisterAll(context: Context, ids: Array<String>? = null) {
        // With ids null the check is null != false, which is true for every entry. With ids ["a"],
        // only the entry keyed a passes. filter returns a new map, so unregister can remove
        // entries from receivers while this loop runs.
        receivers.filter { ids?.let { requestedIds -> requestedIds.contains(it.key) } != false }.forEach {
            Log.v("removableSystem", "removing receiver for id: ${it.key}")
            unregister(context, it.key)
        }
    }
}
