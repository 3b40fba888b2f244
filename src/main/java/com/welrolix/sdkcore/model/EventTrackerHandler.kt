/*
 * Sends analytics events over HTTP, but only those flagged active in the events map.
 * onSamplingLevelChanged can switch every event on. trackEvent checks the flag, rebuilds the query
 * on the shared baseTrackParams builder with the event name and JSON params, and passes the
 * request to DataManager. Outcomes are only logged.
 */
package com.welrolix.sdkcore.model

import android.util.Log
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import com.welrolix.sdkcore.utils.network.prepareHttpRequest
import java.lang.reflect.Type
import kotlin.random.Random

open class EventTrackerHandler(private val baseTrackParams: BaseTrackParams) : EventTracker {

    /**
     * Keyed by track key; each entry's isActive flag decides whether trackEvent sends that event.
     */
    open var events: Map<String, TrackEventData>? = null

    private var sessionId: String? = null

    /**
     * Returns false when events is null or has no entry for the key.
     */
    private fun trackingIsEnabled(@TrackParamsConstants.TrackKeys eventKey: String): Boolean {
        return events?.get(eventKey)?.isActive ?: false
    }

    /**
     * One random draw per call: with a level of 0.3, all events are enabled about 30% of the time.
     * A null level, or a losing draw, leaves the flags unchanged, and this method never turns a
     * flag off.
     */
    fun onSamplingLevelChanged(eventTrackingSamplingLevel: Float?) {
        if (eventTrackingSamplingLevel != null && Random.nextFloat() <= eventTrackingSamplingLevel) {
            events?.let {
                for (entry: Map.Entry<String, TrackEventData> in it.entries)
                    entry.value.isActive = true
            }
        }
    }

    @Synchronized
    override fun trackEvent(eventParams: EventParams) {
        val trackKey = eventParams.trackKey
        if (trackingIsEnabled(trackKey)) {
            events?.get(trackKey)?.let {

                // A one-shot event switches itself off after this send; reoccurring events stay
                // active.
                it.isActive = it.isReoccurring

                // The shared builder is cleared of the previous event's query, so kbName and
                // accountName are appended again. Synchronization keeps concurrent calls from
                // mixing parameters.
                baseTrackParams.baseUri?.clearQuery()?.apply {

                    (baseTrackParams as? BotBaseTrackParams)?.let {
                        // Copies the account name into the event JSON as well as into the query.
                        eventParams.aiAccountName = it.accountName
                        it.kbName?.let { kbName -> appendQueryParameter("kbName", kbName) }
                        it.accountName?.let { accountName -> appendQueryParameter("accountName", accountName) }
                    }
                    appendQueryParameter("eventName", it.eventName)
                    // toString also adds mobilePlatform to the params before they are encoded.
                    appendQueryParameter("eventParams", eventParams.toString())

                    // The call is asynchronous; the callbacks only log, so a failed send is not
                    // retried or reported to the caller.
                    DataManager.getInstance().fetchData(
                        prepareHttpRequest(this, baseTrackParams.headers), object : OnDataResponse<EventResponse> {
                            override fun onResponse(response: Response<EventResponse>) {
                                // An error reported in the response body is routed through onError
                                // and logged the same way as a transport failure.
                                response.data?.getError()?.let { error ->
                                    onError(error)
                                } ?: run {
                                    Log.i(EventTrackTag, "Event tracking successfully sent for ${it.eventName}")
                                }
                            }

                            override fun onError(error: NRError) {
                                Log.e(EventTrackTag, "Event tracking failed for ${it.eventName}. reason: ${error.description}")
                            }

                            // Always returns EventResponse, whatever T is requested.
                            override fun <T> getType(): Type {
                                return EventResponse::class.java
                            }
                        })
                }
            }
        }
    }
}
