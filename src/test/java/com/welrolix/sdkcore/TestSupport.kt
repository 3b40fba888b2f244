/*
 * Shared test helpers: a loopback HTTP server on a free port, a callback that records a fetch's
 * outcome, and a fetch wrapper that blocks until that outcome arrives. Waiting works by idling
 * Robolectric's main looper between checks, so callbacks posted there run while the test thread
 * loops.
 */
package com.welrolix.sdkcore

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Type
import java.net.InetSocketAddress

/** Runs the main looper until [done] holds, failing after five seconds. */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        // Runs the tasks already posted to the main looper; without it, callbacks posted there
        // would never run while this thread spins.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // A final idle and recheck let the condition pass even when the loop stopped at the deadline.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("timed out", done())
}

/** A local HTTP server on 127.0.0.1 whose handler is given each exchange. */
fun localServer(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // use closes the exchange after the handler returns or throws, which ends the response.
        createContext("/") { exchange -> exchange.use { handler(it) } }
        start()
    }

fun HttpExchange.reply(status: Int, body: ByteArray = ByteArray(0)) {
    // A length of -1 tells HttpServer that no body follows; otherwise the exact byte count is
    // sent.
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.write(body)
}

/**
 * Port 0 was requested at creation, so the port the system actually bound is read back here.
 */
val HttpServer.url get() = "http://127.0.0.1:${address.port}"

/** Records what a fetch hands back, typed by [responseType]. */
class FetchResult<T>(private val responseType: Type = String::class.java, private val adapter: Any? = null) : OnDataResponse<T> {
    var response: Response<T>? = null
    var error: NRError? = null
    val done get() = response != null || error != null
    override fun onResponse(response: Response<T>) { this.response = response }
    override fun onError(error: NRError) { this.error = error }
    override fun <T> getType() = responseType
    override fun getTypeAdapter() = adapter
}

/** Fetches through DataManager and waits for the answer. */
fun <T> fetch(request: HttpRequest, type: Type, adapter: Any? = null): FetchResult<T> =
    FetchResult<T>(type, adapter).also {
        DataManager.getInstance().fetchData(request, it)
        awaitMain { it.done }
    }
