/*
 * Runs an HttpRequest in the caller's coroutine scope and turns the raw byte response into a typed
 * value for an OnDataResponse callback. connect does the request on Dispatchers.IO and then gives
 * the Response to a new HandleResponse. HandleResponse picks a decoding path from the simple name
 * of the callback's declared type: String, Boolean, Bitmap, or Gson JSON parsing for anything
 * else. Decoded values and errors reach the callback inside withContext(Dispatchers.Main). Null or
 * empty bodies go to emptyResponse, which counts Unit and Void as success and anything else as an
 * error.
 */
package com.welrolix.sdkcore.utils.network

import android.graphics.Bitmap
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.ifNotNull
import com.welrolix.sdkcore.utils.data.BitmapDecoder
import com.welrolix.sdkcore.utils.data.SizingBitmapDecoder

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NRConnection {

    /**
     * The pool size is twice the processor count, so a device reporting 4 processors gets 8
     * threads.
     */
    internal val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    /**
     * As an extension on CoroutineScope, the launched job belongs to the caller's scope rather
     * than a global one.
     */
    @JvmStatic
    fun<T> CoroutineScope.connect(request: HttpRequest, dataResponse: OnDataResponse<T>) {

        Log.d("NRConnection", "request url data: ${request.requestId ?: "null"}")
        launch {

            // Only the blocking connect runs on the IO dispatcher; logging and response handling
            // resume on the scope's own dispatcher.
            val response = withContext(Dispatchers.IO) { request.connect() }
            Log.d("coroutines", ">>> got connection response to ${response.request.url}")

            HandleResponse(request, dataResponse).onResponse(response)
        }
    }

    /**
     * Attaches the request's requestId to the error through NRError.data before it reaches
     * onError.
     */
    private fun formatError(error: NRError, request: HttpRequest): NRError = error.data(request.requestId)

    private fun checkIsEmptyValidResponse(error: NRError?): Boolean {
        // Returns false when the error or its reason is null, and true only when the reason equals
        // NRError.EmptyResponse.
        return error?.reason?.equals(NRError.EmptyResponse) ?: false
    }

    @Suppress("UNCHECKED_CAST")
    private class HandleResponse<T>(val request: HttpRequest, dataResponse: OnDataResponse<T>) {

        /**
         * The unchecked cast lets one handler pass a String, Boolean, Bitmap or parsed object, so
         * the value's real type only matches T if getType reports T.
         */
        private val dataResponse = dataResponse as OnDataResponse<Any?>

        /**
         * This is a var, so another decoder can be set before onResponse runs.
         */
        var bitmapDecoder: BitmapDecoder = SizingBitmapDecoder()

        suspend fun onResponse(result: Response<out ByteArray>) {

            Log.i("coroutines", "${Thread.currentThread()}: >>> onResponse: parsing response ${request.url}")

            // A transport error ends handling here, and any body is ignored.
            result.error?.let {
                handleResponseWithError(it)
                return
            }

            val data = result.data
            val responseType = dataResponse.getType<T>()
            // A type that is not a plain Class, such as a parameterized List type, gives null here
            // and so goes to JSON parsing.
            val responseTypeName = (responseType as? Class<*>)?.simpleName
            if (data == null) {
                emptyResponse(responseTypeName)
                return
            }
            var isHandled = false
            when (responseTypeName) {
                "String" -> {
                    // An empty String body is not delivered as ""; it skips this branch and ends
                    // in emptyResponse("String").
                    if (data.isNotEmpty()) {
                        withContext(Dispatchers.Main) {
                            Log.i("coroutines", "$$$ String response loading completed: ${request.url}")
                            dataResponse.onResponse(Response(request, String(data)))
                        }
                        isHandled = true
                    }
                }
                "Boolean", "boolean" -> {
                    withContext(Dispatchers.Main) {
                        Log.i("coroutines", "$$$ Boolean response loading completed: ${request.url}")
                        dataResponse.onResponse(Response(request, true))
                    }
                    isHandled = true
                }
                "Bitmap" -> {
                    if (data.isNotEmpty()) {
                        handleBitmapResponse(data)
                        isHandled = true
                    }
                }
            }
            if (isHandled) return

            // any other type is parsed from JSON
            if (data.isNotEmpty()) {
                try {
                    val gsonBuilder = GsonBuilder()
                    // A callback-supplied type adapter is registered for exactly the requested
                    // type before parsing.
                    dataResponse.getTypeAdapter().ifNotNull {
                        gsonBuilder.registerTypeAdapter(responseType, dataResponse.getTypeAdapter())
                    }
                    val gson = gsonBuilder.create()
                    val parsedResponse: Any? = gson.fromJson(String(data), responseType)
                    withContext(Dispatchers.Main) {
                        Log.i("coroutines", "$$$ $responseType loading completed: ${request.url}")
                        dataResponse.onResponse(Response(request, parsedResponse))
                    }


                } catch (jse: JsonSyntaxException) {
                    // the body may hold an error description instead of the expected type
                    val error = try {
                        // If the body does not parse as the target type, it is tried as an
                        // NRError; if that also throws, the original JsonSyntaxException is
                        // wrapped as a GeneralError.
                        Gson().fromJson(String(data), NRError::class.java)
                    } catch (ex: Exception) {
                        NRError(NRError.GeneralError, jse.message, jse)
                    }
                    handleResponseWithError(error)
                    return
                }


            } else {
                emptyResponse(responseTypeName)
            }

        }

        private suspend fun handleBitmapResponse(data: ByteArray) {
            var bitmap: Bitmap? = null
            try {
                Log.i("coroutines", ">>> start decoding image: ${request.url}")
                bitmap = bitmapDecoder.decode(data)
            } catch (e: OutOfMemoryError) {
                // Running out of memory becomes an error with its own message, while other decode
                // exceptions leave bitmap null and reach the generic failure below.
                return emptyResponse("Bitmap", "OutOfMemoryError: failed to decode image")
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            if (bitmap != null) {
                withContext(Dispatchers.Main) {
                    Log.i("coroutines", "$$$ bitmap loading completed: ${request.url}")
                    dataResponse.onResponse(Response(request, bitmap))
                }
            } else {
                emptyResponse("Bitmap", "failed to decode image")
            }
        }

        private suspend fun emptyResponse(dataType: String? = "", msg: String? = null) {

            // Unit and Void count as success with no data, and this call is not switched to the
            // Main dispatcher.
            if (dataType.equals("Unit") || dataType.equals("Void")) {
                dataResponse.onResponse(Response(request))
                return
            }
            // msg only changes the log line. The error passed on always reads "got X empty
            // content", so a null dataType gives "got null empty content".
            val errorMsg = msg ?: ("failed to process ${dataType ?: ""} response ")
            Log.e("coroutines", "!!! $errorMsg" + "for: ${request.url}")
            handleResponseWithError(NRError(NRError.EmptyError, "got ${dataType} " + "empty content", request))

        }

        /**
         * Logs first, then hands the error to onError on the Main dispatcher after formatError
         * adds the requestId.
         */
        private suspend fun handleResponseWithError(error: NRError) {
            Log.e("coroutines", "!!! response returned with error: $error")
            withContext(Dispatchers.Main) {
                Log.v("coroutines", "passing dataResponse.onError")
                dataResponse.onError(formatError(error, request))
            }
        }
    }
}
