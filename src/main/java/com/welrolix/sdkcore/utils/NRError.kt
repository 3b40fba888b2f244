/*
 * Error value passed around the SDK, with a code, a free-text reason, a description and any
 * attached data; Gson fills the description from a JSON "error" field. Codes and reasons are
 * string constants from the companion object. The constructors place values in different fields,
 * so the same constant can end up in errorCode, reason or description. For that reason the
 * classification methods check several fields, not just errorCode. toString prints the three text
 * fields but leaves out data.
 */
package com.welrolix.sdkcore.utils

import androidx.annotation.StringDef
import com.google.gson.annotations.SerializedName
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Defaults give GeneralError with reason Unknown. When Gson parses an HTTP error body in getError,
 * it fills description from the JSON key "error".
 */
open class NRError @JvmOverloads constructor(@ErrorCode var errorCode:String = GeneralError,
                   @ErrorReason var reason: String? = Unknown,
                   @SerializedName("error")
                   var description: String? = null,
                   var data : Any? = null) {

    /**
     * Changes this instance and returns it, so calls can be chained; calling it with no argument
     * clears data.
     */
    fun data(data: Any? = null): NRError {
        this.data = data
        return this
    }

    /**
     * Unlike the primary constructor, this one leaves reason null rather than Unknown.
     */
    constructor(errorCode:String, description: String?, data: Any? = null): this(errorCode, null, description, data)

    /**
     * Copies the code, reason and description of another error but swaps in new data.
     */
    constructor(error: NRError, data: Any?): this(error.errorCode, error.reason, error.description, data )

    /**
     * True when any of the three text fields equals ConversationCreationError or
     * ConversationNotFound, for example when reason is "Conversation_not_found".
     */
    fun isConversationError() =
                            isConversationErrorCode(errorCode)
                            || isConversationErrorCode(description)
                            || isConversationErrorCode(reason)

    /**
     * The code is ExceptionError and the error carries the exception's message with no data.
     */
    constructor(exception: Exception) : this(ExceptionError, exception.message, null)

    /**
     * Accepts two layouts: code ConnectionException with reason NotAvailable, which toNRError
     * builds for an IOException, or the same pair shifted one field later.
     */
    fun isServerConnectionNotAvailable() : Boolean {
        return (errorCode == ConnectionException) && (reason == NotAvailable)
                || (reason == ConnectionException) && (description == NotAvailable)
    }

    /**
     * Only errorCode and reason are checked; a timeout constant that appears only in description
     * does not count.
     */
    fun isConnectionError() =
            errorCode == ConnectionException
            || reason == ConnectionException

            || errorCode == TimeOutError
            || reason == TimeOutError

    open override fun toString(): String {
        return  "errorCode: " + "[$errorCode]" + ", reason: " + "[$reason]" +
                ", description: " + "[$description]"
    }

    companion object {

        const val ConversationCreationError = "conversation_creation_error"

        const val ConfigurationsError = "configuration_error"

        const val StatementError = "statement_error"

        const val LiveStatementError = "live_statement_error"

        const val ArticleError = "article_error"

        const val FeedbackError = "feedback_error"

        const val ServerError = "server_error"

        const val TimeOutError = "timeout_error"

        const val ClientError = "client_error"

        const val ForbiddenError = "forbidden_error"

        const val GeneralError = "general_error"

        const val EmptyError = "empty_response_error"

        const val EmptyResponse = "Empty response"

        const val IllegalStateError = "illegal_state_error"

        const val MissingRequestParamsError = "missing_params_error"

        const val UploadError = "upload_error"

        const val TrackingError = "tracking_error"

        const val SizeExceedsLimitError = "413"

        const val ConversationNotFound = "Conversation_not_found"

        const val ConnectionException = "Connection_exception"

        const val ExceptionError = "exception_error"

        const val OutOfMemoryError = "OutOfMemoryError"

        const val NotAvailable = "connection_not_available_error"

        const val Unknown = "Unknown"

        const val Canceled = "Canceled"

        @JvmStatic
        fun emptyError(): NRError {
            return NRError(EmptyError)
        }

        /**
         * Exact, case-sensitive match; a null code returns false.
         */
        @JvmStatic
        fun isConversationErrorCode(code: String?) = code in arrayOf(ConversationCreationError, ConversationNotFound)

    }

    /**
     * With SOURCE retention these lists only guide lint; at runtime any string can be stored, such
     * as the HTTP responseMessage that getError puts into reason.
     */
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(GeneralError, ServerError,ClientError, TimeOutError, ExceptionError, OutOfMemoryError, ConnectionException,
                ConversationNotFound, ConversationCreationError, IllegalStateError,
                EmptyError, ForbiddenError, ConfigurationsError, StatementError, LiveStatementError,
                ArticleError, FeedbackError, MissingRequestParamsError, UploadError, TrackingError, SizeExceedsLimitError)
    annotation class ErrorCode

    @Retention(AnnotationRetention.SOURCE)
    @StringDef(GeneralError, ServerError,ClientError, EmptyResponse, TimeOutError, ExceptionError, OutOfMemoryError, ConnectionException,
                                ConversationNotFound, ConversationCreationError, IllegalStateError,
                                EmptyError, ForbiddenError, Canceled, NotAvailable)
    annotation class ErrorReason

}
