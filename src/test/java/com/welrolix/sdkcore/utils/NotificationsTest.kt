/*
 * Exercises NotificationBus and the Context broadcast helpers, which deliver through
 * LocalBroadcastManager, and NotificationsDispatcher, which keeps listeners per notification name.
 * Receivers append tag, action and extras strings to got, so each test compares the content and
 * order of deliveries. notify and broadcast reach receivers only once the main looper is idled,
 * while the Sync variants deliver before they return.
 */
package com.welrolix.sdkcore.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Delivery log shared by every receiver and listener in a test.
     */
    private val got = mutableListOf<String>()

    /**
     * Removing all registrations after each test keeps receivers from one test from seeing
     * another's broadcasts.
     */
    @After
    fun clean() = NotificationBus.unregisterAll(context)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun receiver(tag: String) = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Extras are listed in sorted key order; an intent with no extras bundle prints as
            // null.
            got.add("$tag:${intent.action}:" + intent.extras?.keySet()?.sorted()?.joinToString { "$it=${intent.getStringExtra(it)}" })
        }
    }

    @Test
    fun busDeliversRegisteredActionsWithStringExtras() {
        val id = NotificationBus.register(arrayOf("a", "b"), context, receiver("r"))
        // notify is asynchronous: nothing arrives until the looper is idled, and the action other
        // has no receiver.
        NotificationBus.notify(context, "a", mapOf("k" to "v"))
        NotificationBus.notify(context, "other")
        assertTrue(got.isEmpty())
        idle()
        assertEquals(listOf("r:a:k=v"), got)

        // A broadcast sent directly through LocalBroadcastManager reaches bus receivers too, and
        // notifySync without extras delivers an intent whose extras are null.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(Intent("b").putExtra("count", 5).putExtra("s", "t"))
        NotificationBus.notifySync(context, "b")
        assertEquals(listOf("r:a:k=v", "r:b:count=count, s=t", "r:b:null"), got)

        // Once unregistered by its id, the receiver gets nothing more.
        NotificationBus.unregister(context, id)
        NotificationBus.notifySync(context, "a")
        assertEquals(3, got.size)
    }

    @Test
    fun lambdaFormsAndUnregisterAll() {
        // Three registration forms (action only, action plus extras map, and a plain receiver)
        // each return a distinct id.
        val first = NotificationBus.register(context, "x") { _: Context, action: String -> got.add("one:$action") }
        val second = NotificationBus.register(context, "x", "y") { _: Context, action: String, extras: Map<String, String> ->
            got.add("two:$action:$extras")
        }
        val third = NotificationBus.register(arrayOf("x"), context, receiver("three"))
        assertEquals(3, setOf(first, second, third).size)

        NotificationBus.notify(context, "x", mapOf("k" to "v"))
        NotificationBus.notify(context, "y")
        idle()
        // The receivers for x run in registration order before y is delivered; the map form
        // receives an empty map when there are no extras, where the receiver form sees null.
        assertEquals(listOf("one:x", "two:x:{k=v}", "three:x:k=v", "two:y:{}"), got)

        // Given ids, unregisterAll removes only those registrations; without ids it removes every
        // registration for the context.
        NotificationBus.unregisterAll(context, arrayOf(first, third))
        NotificationBus.notifySync(context, "x")
        assertEquals("two:x:{}", got.last())
        assertEquals(5, got.size)
        NotificationBus.unregisterAll(context)
        NotificationBus.notifySync(context, "x")
        assertEquals(5, got.size)
    }

    @Test
    fun contextBroadcastHelpers() {
        val receiver = context.registerCast({ intent, _ -> got.add(intent.action + ":" + intent.getStringExtra("k")) }, "c")
        context.broadcast("c", mapOf("k" to "v"))
        context.broadcast("d")
        idle()
        context.broadcastSync("c")
        assertEquals(listOf("c:v", "c:null"), got)
        context.unregisterCast(receiver)
        context.broadcastSync("c")
        assertEquals(2, got.size)
    }

    /**
     * Subscribes to n by default; with once set, it unregisters itself from inside its own
     * callback through the continuation.
     */
    private inner class Listener(val name: String, private val names: ArrayList<String> = arrayListOf("n")) : Notifiable {
        var once = false
        override fun notifications() = names
        override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {
            got.add("$name:${notification.notification}:${notification.data}")
            if (once) dispatcher.unregister(this)
        }
    }

    @Test
    fun dispatcherNotifiesLiveListeners() {
        val dispatcher = NotificationsDispatcher()
        val a = Listener("a")
        val b = Listener("b").apply { once = true }
        dispatcher.register(a)
        // b is registered for n and m, and after its first callback it leaves both, so neither the
        // second n nor m reaches it and m ends with no listeners.
        dispatcher.register(b, arrayListOf("n", "m"))
        dispatcher.notify(Notification("n", 1))
        dispatcher.notify(Notification("n", 2))
        dispatcher.notify(Notification("m"))
        // b left every notification from inside onNotify
        assertEquals(listOf("a:n:1", "b:n:1", "a:n:2"), got)

        // Reflection reads the private notifiables map to check that a name whose last listener
        // has left is removed while n, still held by a, remains.
        @Suppress("UNCHECKED_CAST")
        val keys = NotificationsDispatcher::class.java.getDeclaredField("notifiables")
            .apply { isAccessible = true }.get(dispatcher) as Map<String, *>
        assertEquals(setOf("n"), keys.keys)
        // Re-adding b for n and then removing a keeps n present, because b now holds it.
        dispatcher.register(b)
        dispatcher.unregister(a)
        assertEquals(setOf("n"), keys.keys)
        dispatcher.clear()
        assertTrue(keys.isEmpty())
    }

    /**
     * Kept in its own function so no local in the test holds the listener, leaving only the
     * dispatcher and the WeakReference referring to it.
     */
    private fun registerUnreferenced(dispatcher: NotificationsDispatcher): WeakReference<Listener> {
        val listener = Listener("gone")
        dispatcher.register(listener)
        return WeakReference(listener)
    }

    @Test
    fun collectedListenersAreSkipped() {
        val dispatcher = NotificationsDispatcher()
        val probe = registerUnreferenced(dispatcher)
        // System.gc is only a request, so it is retried up to 50 times; the assertion then
        // requires collection, which means the dispatcher must not hold the listener strongly.
        repeat(50) { if (probe.get() != null) System.gc() }
        assertTrue(probe.get() == null)
        // Notifying after collection must skip the cleared entry without calling anything or
        // throwing.
        dispatcher.notify(Notification("n"))
        assertTrue(got.isEmpty())
    }
}
