/*
 * Drives EventTrackerHandler against a local AnalyticsServer and checks what arrives there: query
 * values, event parameters, headers, and which events are sent at all. Each test points baseUri at
 * the server's port, assigns handler.events to decide which keys are known, calls trackEvent, and
 * then waits on the main looper until the server has recorded events or a success or failure line
 * is logged under the eventTracking tag.
 */
package com.welrolix.sdkcore.model

import android.net.Uri
import com.welrolix.sdkcore.awaitMain
import com.welrolix.sdkcore.model.TrackParamsConstants.TrackKeys
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.eventTrackingRequest
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import analytics.AnalyticsServer

@RunWith(RobolectricTestRunner::class)
class EventTrackingTest {

    /**
     * Built with 0; the tests read the port to use from port().
     */
    private val server = AnalyticsServer(0)

    /**
     * Stopping after every test gives each test a fresh server and an empty event list.
     */
    @After
    fun stop() = server.stop()

    /**
     * Bot params add kbName, accountName and a header; the first test expects them as query
     * values, as aiAccountName inside the event params, and as a request header.
     */
    private fun botParams() = BotBaseTrackParams().apply {
        baseUri = Uri.parse("http://127.0.0.1:${server.port()}/").buildUpon()
        kbName = "kb1"
        accountName = "acc1"
        headers = mapOf("X-Token" to "t1")
    }

    /**
     * Sending outcomes are detected by searching log messages under this tag for a given text.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("eventTracking").any { it.msg.contains(text) }

    @Test
    fun botEventReachesServerWithAccountAndHeaders() {
        val handler = EventTrackerHandler(botParams())
        // Only keys present in events are sent; this entry uses the TrackEventData defaults, which
        // must allow the same key to be sent twice.
        handler.events = mapOf(TrackKeys.CHANNELED to TrackEventData("channeled"))

        handler.trackEvent(EventParams(TrackKeys.CHANNELED).apply { chatProvider = "bold" })
        handler.trackEvent(EventParams(TrackKeys.CHANNELED))
        // The wait needs both events on the server and at least one success log, not one log per
        // event.
        awaitMain { server.events.size == 2 && logged("successfully sent for channeled") }

        server.events.forEach { event ->
            assertEquals("channeled", event.eventName())
            assertEquals(listOf("kb1"), event.query["kbName"])
            assertEquals(listOf("acc1"), event.query["accountName"])
            assertEquals("acc1", event.eventParams["aiAccountName"].asString)
            assertEquals("Android", event.eventParams["mobilePlatform"].asString)
            // The header is looked up with different capitalisation than it was sent with, so this
            // relies on the server's recorded header names being normalised.
            assertEquals(listOf("t1"), event.headers["X-token"])
        }
        // Only the EventParams that set chatProvider carry that key; unset fields are left out of
        // eventParams.
        assertEquals(1, server.events.count { it.eventParams.has("chatProvider") })
    }

    @Test
    fun gatingOfOneShotDisabledAndUnknownEvents() {
        val handler = EventTrackerHandler(BaseTrackParams().apply {
            baseUri = Uri.parse("http://127.0.0.1:${server.port()}/").buildUpon()
        })
        // Called while events is still null, so the event must be dropped without throwing.
        handler.trackEvent(EventParams(TrackKeys.IN_QUEUE)) // events == null
        // IN_QUEUE is one-shot, UNAVAILABLE is disabled, and AGENT_ACCEPTED below is not in the
        // map at all.
        handler.events = mapOf(
            TrackKeys.IN_QUEUE to TrackEventData("queue", isReoccurring = false),
            TrackKeys.UNAVAILABLE to TrackEventData("unavailable", isActive = false))

        // The second call must find IN_QUEUE deactivated after the first, as the isActive
        // assertion below confirms.
        repeat(2) { handler.trackEvent(EventParams(TrackKeys.IN_QUEUE)) }
        handler.trackEvent(EventParams(TrackKeys.UNAVAILABLE))
        handler.trackEvent(EventParams(TrackKeys.AGENT_ACCEPTED))
        awaitMain { logged("successfully sent for queue") }
        // The pause gives any extra request time to reach the server before the test asserts that
        // only one arrived.
        Thread.sleep(200)

        assertEquals(listOf("queue"), server.events.map { it.eventName() })
        assertFalse(handler.events!![TrackKeys.IN_QUEUE]!!.isActive)
        // Plain BaseTrackParams has no account name, so aiAccountName is absent from the event.
        assertNull(server.events[0].eventParams["aiAccountName"])
    }

    @Test
    fun samplingLevelActivatesAllOrNothing() {
        val handler = EventTrackerHandler(botParams())
        // Both entries start inactive; a null sampling level must leave them all off, and a level
        // of 1 must turn every one on together.
        handler.events = mapOf("a" to TrackEventData("a", false), "b" to TrackEventData("b", false))
        handler.onSamplingLevelChanged(null)
        assertTrue(handler.events!!.values.none { it.isActive })
        handler.onSamplingLevelChanged(1f)
        assertTrue(handler.events!!.values.all { it.isActive })
    }

    @Test
    fun serverErrorTakesFailurePath() {
        val handler = EventTrackerHandler(BaseTrackParams().apply {
            baseUri = Uri.parse("http://127.0.0.1:${server.port()}/").buildUpon()
        })
        handler.events = mapOf(TrackKeys.FIRST_QUERY_BOT to TrackEventData("first"))
        // eventParams that is no JSON object
        val params = object : EventParams(TrackKeys.FIRST_QUERY_BOT) {
            override fun toString() = "[1]"
        }
        handler.trackEvent(params)
        awaitMain { logged("failed for first. reason: eventParams is not a JSON object") }
        assertTrue(server.events.isEmpty())
    }

    @Test
    fun trackEventRequestIsBuiltFromParams() {
        // The raw map feeds the request: baseUri already includes the track path, identityParams
        // becomes a query value, httpHeaders become request headers, and the remaining entry,
        // screen, is the only event parameter.
        val event = TrackEvent(mutableMapOf(
            "baseUri" to Uri.parse("http://127.0.0.1:${server.port()}/").buildUpon().appendEncodedPath("api/analytics/v1/track/event"),
            "eventName" to "opened",
            "identityParams" to "id-1",
            "httpHeaders" to mutableMapOf("X-App" to "a1"),
            "screen" to "home"))

        val request = eventTrackingRequest(event)
        assertEquals(mapOf("X-App" to "a1"), request.headers)
        var error: NRError? = null
        DataManager.getInstance().fetchData(request, object : OnDataResponse<EventResponse> {
            // A null getError() means success; mapping it to an NRError with code none lets one
            // variable capture either outcome, and the assertion below requires success.
            override fun onResponse(response: Response<EventResponse>) { error = response.data!!.getError() ?: NRError("none") }
            override fun <T> getType() = EventResponse::class.java
        })
        awaitMain { error != null }

        assertEquals("none", error!!.errorCode)
        val tracked = server.events.single()
        assertEquals("opened", tracked.eventName())
        assertEquals(listOf("id-1"), tracked.query["identityParams"])
        assertEquals(setOf("screen"), tracked.eventParams.keySet())
        assertEquals(listOf("a1"), tracked.headers["X-app"])
    }
}
