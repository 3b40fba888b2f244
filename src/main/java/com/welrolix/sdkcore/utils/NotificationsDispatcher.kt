/*
 * Routes named notifications to registered listeners. Each name maps to a copy-on-write list of
 * weak references, so the dispatcher does not keep listeners alive. Because the lists are
 * copy-on-write, a handler may register or unregister while a notify pass is iterating. notify
 * passes the dispatcher itself to each handler as the continuation. References whose listener is
 * gone stay in the lists until unregister or clear removes them.
 */
package com.welrolix.sdkcore.utils

import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class NotificationsDispatcher: DispatchContinuation {

    private val notifiables = ConcurrentHashMap<String, CopyOnWriteArrayList<WeakReference<Notifiable>>>()

    /**
     * Registering the same listener twice under a name stores two references, so it is notified
     * twice.
     */
    fun register(notifiable: Notifiable, notifications:ArrayList<String>) {
        notifications.forEach { notification ->
            notifiables.getOrPut(notification) { CopyOnWriteArrayList() }.add(notifiable.weakRef())
        }
    }

    /**
     * Uses the listener's own notifications(); the default empty list registers nothing.
     */
    fun register(notifiable: Notifiable) {
        register(notifiable, notifiable.notifications())
    }

    override fun notify(notification: Notification) {
        Log.d("NotificationsDispatcher","Dispatcher:notify ${notification.notification}")


        // An unregistered name does nothing, and references that have been cleared are skipped.
        notifiables[notification.notification]?.forEach {
            Log.d("removableSystem", "Dispatcher: notifying ${it.get()}")
            it.get()?.onNotify(notification, this)
        }
    }

     /**
      * Removes at most one matching reference per name, then drops each name whose list became
      * empty.
      */
     override fun unregister(notifiable: Notifiable) {

        Log.d("NotificationsDispatcher","Dispatcher: unregister $notifiable")

        notifiables.entries
                .mapNotNull { entry ->
                    entry.value.firstOrNull { it.get() == notifiable }?.let {
                        Log.d("removableSystem", "Dispatcher:removing notifiable $it from ${entry.key} notification")
                        entry.value.remove(it)
                        entry
                    }
                }.forEach { entry ->
                    if (entry.value.isEmpty()) {
                        notifiables.entries.remove(entry)
                        Log.d("removableSystem", "Dispatcher:removing entry ${entry.key} from structure")
                    }
                }
    }
    /**
     * Forgets every registration for every name.
     */
    fun clear() {
        Log.d("NotificationsDispatcher", "Dispatcher:clear all ")
        notifiables.clear()
    }
}
