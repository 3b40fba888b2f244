/*
 * Converts failures into NRError values. Throwables are mapped by their type. HTTP responses are
 * mapped by status code: the error body, when present, is parsed as JSON into an NRError, and its
 * code and reason are then replaced.
 */
@file:JvmName("NRErrorKt")

package com.welrolix.sdkcore.utils

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection

/**
 * An IOException becomes ConnectionException with reason NotAvailable, which makes both
 * isServerConnectionNotAvailable and isConnectionError true. Any other non-memory throwable
 * becomes GeneralError.
 */
internal fun Throwable.toNRError(): NRError {

    return when(this) {
        is IOException -> {
            Log.e("ConnectionError", "connection can't be established with destination: ${this.message}")
            NRError(NRError.ConnectionException, NRError.NotAvailable, "connection can't be established with destination", null)
        }

        is OutOfMemoryError -> {
            Log.e("Error", "<< OutOfMemory >>: " + this.localizedMessage)
            NRError(NRError.OutOfMemoryError, this.localizedMessage)
        }

        else -> {
            NRError(NRError.GeneralError, this.message)
        }
    }

}

internal fun HttpURLConnection.getError():NRError? {

   // The order of the branches matters: 403 is checked before the 400..451 range and 504 before
   // the 500..510 range. For example, 404 gives ClientError, 504 gives TimeOutError, and 200 or
   // 460 gives null, so null is returned.
   val errorCode: String? = when (responseCode) {

        403 -> NRError.ForbiddenError

        in (400..451) -> NRError.ClientError

        504 -> NRError.TimeOutError

        in (500..510) -> NRError.ServerError

        else -> null
    }

    return if (errorCode != null) {

        // Reads the whole error body until read returns -1; no error stream reads as an empty body.
        val baos = ByteArrayOutputStream()
        return try {

            val byteChunk = ByteArray(1024) // Or whatever size you want to read in at a time.
            var n = 0
            while (n != -1) {
                n = errorStream?.read(byteChunk, 0, byteChunk.size) ?: -1
                if (n != -1) {
                    baos.write(byteChunk, 0, n)
                }
            }

            // An empty body gives the numeric status as reason (for example "500") and a fixed
            // description.
            if (baos.size() > 0) {

                val parser = JsonParser()
                // The bytes are decoded with the platform default charset. Whatever errorCode or
                // reason the JSON holds is overwritten by the status mapping and the HTTP
                // responseMessage.
                return parser.parse(String(baos.toByteArray())).let { resp ->

                    Gson().fromJson(resp, NRError::class.java)
                            .also {
                                it.errorCode = errorCode
                                it.reason = responseMessage
                            }
                }
            } else {
                NRError(errorCode, responseCode.toString(), "something went wrong", null)
            }

        } catch (ex: Exception) {

            // Malformed JSON, or a body that is not an object, lands here and gives the mapped
            // code with responseMessage as the reason.
            return NRError(errorCode, responseMessage)

        } finally {
            // Runs after the return value is computed on every path, so the error stream is closed
            // even when parsing fails.
            baos.flush()
            errorStream?.close()
        }

    } else null

}
