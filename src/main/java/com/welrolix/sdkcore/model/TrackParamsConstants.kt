/*
 * Groups event-tracking strings as companion constants on two annotation classes kept at runtime.
 * One holds query parameter values for channels, message sources and form actions; the other holds
 * the event key names.
 */
package com.welrolix.sdkcore.model

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

class TrackParamsConstants {
    /**
     * Runtime retention lets the annotation be read by reflection, while the values themselves are
     * plain compile-time constants reached through the companion.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class TrackQueryParameters {
        companion object {
            const val TrackTypedMessage = "typed message"
            const val TrackFaq = "faq"
            const val TrackQuickOption = "quickOption"
            const val TrackPhoneChannel = "Phone"
            const val TrackTicketChannel = "Ticket"
            const val TrackLiveChannel = "LiveAgent"
            const val FormSubmittedAction = "Submitted"
            const val FormPresentedAction = "Presented"
        }
    }

    /**
     * Each event name carries a LIVECHAT or KEY prefix, which splits the names into two families.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class TrackKeys {
        companion object {
            const val IN_QUEUE = "LIVECHAT - In Queue"
            const val PRECHAT_PRESENTED = "LIVECHAT - Pre-Chat Presented"
            const val PRECHAT_SUBMITTED = "LIVECHAT - Pre-Chat Submitted"
            const val POSTCHAT_SUBMITTED = "LIVECHAT - Post-Chat Submitted"
            const val POSTCHAT_PRESENTED = "LIVECHAT - Post-Chat Presented"
            const val UNAVAILABLE = "LIVECHAT - Unavailable"
            const val AGENT_ACCEPTED = "LIVECHAT - Agent Accepted"
            const val FIRST_QUERY_BOT = "KEY - First Query to Bot Sent"
            const val FIRST_QUERY_BOLD = "KEY - First Message to Agent Sent"
            const val CHANNELED = "KEY - Channeled"
        }
    }
}
