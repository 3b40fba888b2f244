/*
 * Describes an SDK error as a mutable code, reason, description and attached data. Gson serializes
 * description under the JSON key "error". Secondary constructors build an error from another error
 * with new data, or from an exception. The companion holds the string constants used as codes and
 * reasons.
 */
package com.welrolix.sdkcore.types

import com.google.gson.annotations.SerializedName
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

data class NRError @JvmOverloads constructor(var errorCode: String = "general_error",
                                             var reason:String? = "Unknown",
                                             @field:SerializedName("error") var description: String? = null,
                                             var data:Any? = null) {

    /**
     * True when the code marks a failed conversation creation, or when either reason or
     * description equals the not-found text, whatever the code is.
     */
    val isConversationError: Boolean
        get() = ConversationCreationError == errorCode || ConversationNotFound == reason || ConversationNotFound == description

    /**
     * Leaves reason null instead of the "Unknown" default, so only the description explains the
     * error.
     */
    constructor(errorCode: String, description: String?, data: Any? = null) : this (errorCode, null, description, data)

    /**
     * Copies code, reason and description, and swaps in the given data.
     */
    constructor(error: NRError, data:Any?) : this (error.errorCode, error.reason, error.description, data)

    /**
     * Keeps the exception message as description, with a null reason.
     */
    constructor(exception: Exception) : this(errorCode = ExceptionError, reason = null, description = exception.message)

    /**
     * Mutates data in place and returns this same instance for chaining; calling it with no
     * argument clears the data.
     */
    fun data(data: Any? = null):NRError {this.data = data; return this }

    companion object {

        const val ConversationCreationError = "conversation_creation_error"

        const val StatementError = "statement_error"

        const val LiveStatementError = "live_statement_error"

        const val ArticleError = "article_error"

        const val FeedbackError = "feedback_error"

        const val ServerError = "server_error"

        const val ClientError = "client_error"

        const val GeneralError = "general_error"

        const val EmptyError = "empty_response_error"

        const val EmptyResponse = "Empty response"

        const val IllegalStateError = "illegal_state_error"

        const val MissingRequestParamsError = "missing_params_error"

        const val ConversationNotFound = "Conversation_not_found"

        const val ConnectionException = "Connection_exception"

        const val ExceptionError = "exception_error"

        const val OutOfMemoryError = "OutOfMemoryError"

        const val NotAvailable = "not_available_error"

        const val Unknown = "Unknown"

        /**
         * Builds a new instance on each call, with code EmptyError and reason left at Unknown.
         */
        @JvmStatic
        fun emptyError() = NRError(EmptyError)
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class ErrorCode

    @Retention(AnnotationRetention.SOURCE)
    annotation class ErrorReason
}
