/*
 * Describes an HTTP request and performs it with HttpURLConnection through the connect lambda.
 * That lambda either defers to the global overrideConnect hook, or configures the connection,
 * writes any body, checks for an error, reads the whole response and wraps it in a Response.
 * Failures, including running out of memory, become NRError values inside the Response instead of
 * being thrown. prepareHttpRequest builds a GET request whose url also serves as its id.
 */
package com.welrolix.sdkcore.utils.network

import android.net.Uri
import android.util.Log
import com.welrolix.sdkcore.utils.ErrorException
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.getError
import com.welrolix.sdkcore.utils.toNRError
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

open class HttpRequest @JvmOverloads constructor(requestId:String?, url: String, var headers: Map<String,String>? = mutableMapOf(), isCacheable:Boolean = false):Request(requestId, url, isCacheable) {

    companion object {
        var defaultTimeout = 15000
        /**
         * When set, replaces the network call in the default connect of every HttpRequest.
         */
        var overrideConnect:((HttpRequest)-> Response<ByteArray>)? = null
    }

    var method:String = "GET"

    /**
     * Copied from defaultTimeout when the request is created, so later changes to the default do
     * not affect it.
     */
    var timeout:Int = defaultTimeout

    var body:ByteArray? = null

    /**
     * Opened lazily on first access and reused on later accesses.
     */
    open var connection:HttpURLConnection? = null
        get() {
            if (field == null){
                field = URL(url).openConnection() as HttpURLConnection
            }
            return field
        }

    open var connect : () -> Response<out ByteArray> = {

        overrideConnect?.invoke(this) ?: try {

            var error: NRError? = null

            val urlConnection = connection?.run {

                // Splits the timeout 30% to connect and 70% to read: 15000 gives 4500 and 10500
                // ms.
                connectTimeout = (timeout * 0.3).toInt()

                readTimeout = (timeout * 0.7).toInt()

                requestMethod = method

                headers?.forEach { setRequestProperty(it.key, it.value) }

                // Resolves to the extension write below, which does nothing for a null body.
                write(body)

                error = getError()

                this
            }

            // The response is read only when getError reported nothing. On an error, data stays
            // null and the error goes into the Response.
            val data = urlConnection?.takeIf { error == null }?.let { read(it) }

                if (error != null)
                    Log.e("connect", "got error on request: $this")

                Response(this, data, error)

        } catch (e: ErrorException) {
            Log.e("connect", "failed on request: $url, error: ${e.error}")
            Response(this, null,e.error)
        } catch (e: Exception) {
            val error = e.toNRError()
            Log.e("connect", "failed on request: $url, error: $error")
            Response(this, null,error)
        } catch (error: OutOfMemoryError) {
            val nrError = error.toNRError()
            Log.e("connect", "failed on request: $url, error: $nrError")
            Response(this, null,nrError)
        }

    }


    /**
     * Content-Length and doOutput must be set before outputStream is opened, because opening it
     * connects.
     */
    open fun HttpURLConnection.write(content: ByteArray?) {

        if (content == null) return

        run {

            setRequestProperty("Content-Length", content.size.toString())
            doOutput = true

            write(content, outputStream)

        }
    }

    /**
     * Reads the whole response into memory and closes the stream.
     */
    open fun read(connection: HttpURLConnection): ByteArray = connection.inputStream.use { it.readBytes() }

    fun write(content: ByteArray, stream: OutputStream) {
        stream.write(content)
        stream.flush()
    }

    /**
     * Shows the body's size only, never its contents.
     */
    override fun toString(): String {
        return "url:$url, bodySize:${body?.size ?: 0}"
    }

}

/**
 * A GET request for the built Uri, its url serving as the request id, with the given headers.
 */
fun prepareHttpRequest(uriBuilder: Uri.Builder, headers: Map<String, String>?): HttpRequest =
    uriBuilder.build().toString().let { HttpRequest(it, it, headers) }
