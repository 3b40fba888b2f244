/*
 * Drives DataManager against a local HTTP server whose routes answer with fixed statuses and
 * bodies. It checks typed decoding, how statuses and bodies map to NRError codes, caching and
 * sharing of requests, image download and multipart upload. The handler counts every request in
 * hits and records its headers and body in received, so tests can prove how many calls reached the
 * network and what was sent. Results from fetchData, downloadImage and upload arrive later, so
 * tests wait with awaitMain on a done flag or callback before asserting.
 */
package com.welrolix.sdkcore.utils.data

import android.graphics.Bitmap
import android.util.LruCache
import com.google.gson.JsonDeserializer
import com.google.gson.reflect.TypeToken
import com.welrolix.sdkcore.FetchResult
import com.welrolix.sdkcore.awaitMain
import com.welrolix.sdkcore.fetch
import com.welrolix.sdkcore.localServer
import com.welrolix.sdkcore.reply
import com.welrolix.sdkcore.url
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.MultipartRequest
import com.welrolix.sdkcore.utils.network.Response
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.lang.reflect.Type
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * A data class, so assertEquals compares the decoded name and count field by field rather than by
 * identity.
 */
data class Item(val name: String, val count: Int)

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {

    /**
     * Counts every request that reaches the server; the cache tests assert it stays at 1, which
     * shows that repeated fetches never went out again.
     */
    private val hits = AtomicInteger()
    /**
     * Headers and raw body of each request in arrival order; a CopyOnWriteArrayList because the
     * handler adds from the server's thread while the test reads.
     */
    private val received = CopyOnWriteArrayList<Pair<Map<String, List<String>>, ByteArray>>()
    /**
     * A 1000 by 1000 PNG served at /image; that size lets the image test check that the decoded
     * bitmap is narrower than the source.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Unknown paths fall through to a 200 "echo" reply, which is what the POST test reads back
     * from /post.
     */
    private val server = localServer { exchange ->
        hits.incrementAndGet()
        received.add(exchange.requestHeaders to exchange.requestBody.readBytes())
        when (exchange.requestURI.path) {
            "/text" -> exchange.reply(200, "hello".toByteArray())
            "/item" -> exchange.reply(200, """{"name":"n","count":2}""".toByteArray())
            "/empty", "/upload" -> exchange.reply(200)
            "/403" -> exchange.reply(403, "{}".toByteArray())
            "/404" -> exchange.reply(404, """{"error":"no such thing"}""".toByteArray())
            "/404-empty" -> exchange.reply(404)
            "/504" -> exchange.reply(504, "{}".toByteArray())
            "/500" -> exchange.reply(500, "oops".toByteArray())
            "/error-body" -> exchange.reply(200, """{"error":"bad input"}""".toByteArray())
            "/list" -> exchange.reply(200, "[1, 2]".toByteArray())
            "/image" -> exchange.reply(200, png)
            else -> exchange.reply(200, "echo".toByteArray())
        }
    }

    private val manager = DataManager.getInstance()

    @After
    fun stop() = server.stop(0)

    /**
     * Uses the path as both the request id and the URL suffix, so "/text" fetches server.url +
     * "/text" under the id "/text".
     */
    private fun <T> fetch(path: String, type: Type, adapter: Any? = null) = fetch<T>(HttpRequest(path, server.url + path), type, adapter)

    @Test
    fun fetchesTypedData() {
        assertEquals("hello", fetch<String>("/text", String::class.java).response!!.data)
        // An empty 200 body read as Boolean gives true, while the same body read as String gives
        // EmptyError in httpStatusesBecomeErrors.
        assertEquals(true, fetch<Boolean>("/empty", Boolean::class.java).response!!.data)
        assertEquals(Item("n", 2), fetch<Item>("/item", Item::class.java).response!!.data)
        assertEquals(listOf(1, 2), fetch<List<Int>>("/list", object : TypeToken<List<Int>>() {}.type).response!!.data)
        // With Unit, an empty body is a success: there is no error and the data is null.
        val unit = fetch<Unit>("/empty", Unit::class.java)
        assertNull(unit.error)
        assertNull(unit.response!!.data)
        val bitmap = fetch<Bitmap>("/image", Bitmap::class.java).response!!.data!!
        // The decoded width must be at least 1 and below 1000, so the 1000-pixel source must not
        // come back at full size.
        assertTrue(bitmap.width in 1 until 1000)
    }

    @Test
    fun typeAdapterIsUsed() {
        val adapter = JsonDeserializer { json, _, _ -> Item(json.asJsonObject["name"].asString.uppercase(), 0) }
        // The adapter upper-cases the name and sets the count to 0, so Item("N", 0) appears only
        // if the adapter replaced the usual decoding.
        assertEquals(Item("N", 0), fetch<Item>("/item", Item::class.java, adapter).response!!.data)
    }

    @Test
    fun httpStatusesBecomeErrors() {
        fun error(path: String) = fetch<String>(path, String::class.java).error!!
        assertEquals(NRError.ForbiddenError, error("/403").errorCode)
        error("/404").let {
            assertEquals(NRError.ClientError, it.errorCode)
            // The description comes from the error field of the JSON body, and data holds the
            // request id, which here equals the path.
            assertEquals("no such thing", it.description)
            assertEquals("/404", it.data)
        }
        error("/404-empty").let {
            assertEquals(NRError.ClientError, it.errorCode)
            // With no body to read, reason carries the status code as text.
            assertEquals("404", it.reason)
        }
        assertEquals(NRError.TimeOutError, error("/504").errorCode)
        assertEquals(NRError.ServerError, error("/500").errorCode)
        assertEquals(NRError.EmptyError, error("/empty").errorCode)
    }

    @Test
    fun unexpectedBodiesAndFailedConnectionsBecomeErrors() {
        // The body is an object with an error key where a list was asked for, and that key's text
        // is expected to become the description.
        val asError = fetch<Item>("/error-body", object : TypeToken<List<Item>>() {}.type).error!!
        assertEquals("bad input", asError.description)
        // The reverse mismatch, a JSON array read as an Item, gives GeneralError.
        assertEquals(NRError.GeneralError, fetch<Item>("/list", Item::class.java).error!!.errorCode)

        // Binding port 0 yields a free port, and the socket is closed at once, so nothing listens
        // there and the connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        val refused = fetch<String>(HttpRequest("refused", "http://127.0.0.1:$port/"), String::class.java).error!!
        assertEquals(NRError.ConnectionException, refused.errorCode)
        assertEquals(NRError.NotAvailable, refused.reason)
        assertTrue(refused.isServerConnectionNotAvailable())
    }

    @Test
    fun sendsMethodBodyAndHeaders() {
        val request = HttpRequest("post", server.url + "/post", mapOf("X-Client" to "sdk")).apply {
            method = "POST"
            body = "payload".toByteArray()
        }
        assertEquals("echo", fetch<String>(request, String::class.java).response!!.data)
        val (headers, body) = received.single()
        // Looked up as X-client, the case in which the server's header map holds the X-Client
        // header sent with the request.
        assertEquals(listOf("sdk"), headers["X-client"])
        assertEquals("payload", String(body))
    }

    @Test
    fun cacheableRequestsShareOneCallAndAreServedFromCache() {
        val request = HttpRequest("cached-text", server.url + "/text", null, true)
        val first = FetchResult<String>()
        val second = FetchResult<String>()
        // Both calls start before either completes, so the second must join the running call. hits
        // equal to 1 at the end proves that only one request went out, and that the third fetch
        // was served from the cache.
        manager.fetchData(request, first)
        manager.fetchData(request, second)
        awaitMain { first.done && second.done }
        assertEquals("hello", second.response!!.data)
        assertEquals("hello", fetch<String>(request, String::class.java).response!!.data)
        assertEquals(1, hits.get())
    }

    @Test
    fun errorsAreCachedForTwoMinutes() {
        val request = HttpRequest("cached-500", server.url + "/500", null, true)
        val error = fetch<String>(request, String::class.java).error!!
        // Waits until the error is in the cache before fetching again, so the check does not
        // depend on when the caching happens.
        awaitMain { manager.getCached("cached-500") != null }
        // assertSame: the cached NRError instance itself comes back, not a new one.
        assertSame(error, fetch<String>(request, String::class.java).error)
        assertEquals(1, hits.get())

        val expires = manager.getCached("cached-500")!!
        // Tests both sides of the lifetime a second apart: the entry is still valid at now +
        // TimeTillExpires - 1000 and has expired at now + TimeTillExpires + 1000.
        assertTrue(!expires.isExpired(System.currentTimeMillis() + DataManager.TimeTillExpires - 1000))
        assertTrue(expires.isExpired(System.currentTimeMillis() + DataManager.TimeTillExpires + 1000))

        // only server, client, empty and connection errors are cached
        manager.cacheError(NRError(NRError.GeneralError).data("general-id"))
        assertNull(manager.getCached("general-id"))
        manager.cacheError(NRError(NRError.ClientError).data("client-id"))
        assertTrue(manager.getCached("client-id")!!.data is NRError)
    }

    @Test
    fun clearExpiredRemovesOnlyExpiredEntries() {
        val cache = LruCache<String, CacheableData>(10)
        cache.put("old", CacheableData("old", 100))
        cache.put("fresh", CacheableData("fresh", 300))
        cache.put("forever", CacheableData("forever"))
        // With 200 as the time, "old" (100) is removed, "fresh" (300) stays, and "forever", built
        // without a time, is never removed.
        cache.clearExpired(200)
        assertEquals(setOf("fresh", "forever"), cache.snapshot().keys)
    }

    @Test
    fun clearAndDestructDropWaitingCallers() {
        val waiting = FetchResult<String>()
        // Registers a waiting caller under the id "waiting" by hand, as if its fetch were still in
        // flight.
        manager.callbacks["waiting"] = CopyOnWriteArrayList(listOf(waiting))
        manager.clear()
        assertTrue(manager.callbacks.isEmpty())
        assertEquals("hello", fetch<String>("/text", String::class.java).response!!.data)

        manager.destruct()
        val after = FetchResult<String>()
        manager.fetchData(HttpRequest("/text", server.url + "/text"), after)
        // Sleeps so that any work started by fetchData has time to finish, then gives the main
        // thread one pass through awaitMain, so a delivery to after would have happened before the
        // assertion.
        Thread.sleep(300)
        awaitMain { true }
        assertTrue(!after.done)
        // Puts a fresh Job into the manager's private job field by reflection, undoing what
        // destruct left so that later fetches through the same manager can complete.
        DataManager::class.java.getDeclaredField("job").apply { isAccessible = true }.set(manager, Job())
    }

    @Test
    fun downloadsImagesAndFindsThemById() {
        var image: Response<Bitmap>? = null
        manager.downloadImage(HttpRequest("image-1", server.url + "/image", null, true)) { image = it }
        awaitMain { image != null }
        val bitmap = image!!.data!!
        // assertSame: the very Bitmap object handed to the callback is returned under the id
        // image-1.
        assertSame(bitmap, manager.getImageById("image-1"))
        assertNull(manager.getImageById("image-2"))
    }

    @Test
    fun uploadsMultipartWithProgress() {
        // 300,000 bytes of a repeating, non-constant pattern, so a shifted, truncated or reordered
        // part fails assertArrayEquals.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        val progress = CopyOnWriteArrayList<Int>()
        var uploaded: Response<Unit>? = null
        manager.upload(MultipartRequest(server.url + "/upload").apply {
            body = bytes
            fileParam = "a.png"
            progressBlock = { progress.add(it) }
        }) { uploaded = it }
        awaitMain { uploaded != null }

        assertNull(uploaded!!.error)
        // Exact progress reports in percent, from 0 to 100; any change in how upload splits or
        // reports the body changes this list.
        assertEquals(listOf(0, 43, 87, 100), progress)
        val (headers, sent) = received.single()
        // The boundary is read from the Content-type header that was sent, so the test does not
        // depend on how it is generated.
        val boundary = headers["Content-type"]!!.single().substringAfter("multipart/form-data; boundary=")
        // ISO-8859-1 maps each byte to exactly one char, so indexes found in text are byte offsets
        // into sent.
        val text = String(sent, Charsets.ISO_8859_1)
        val head = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n" +
            "Content-Type: image/png\r\nContent-Transfer-Encoding: binary\r\n\r\n"
        // The file bytes lie between the end of the part headers and the CRLF before the closing
        // boundary, and start and end cut exactly that range.
        val start = text.indexOf(head) + head.length
        val end = text.indexOf("\r\n--$boundary--\r\n")
        assertArrayEquals(bytes, sent.copyOfRange(start, end))

        var failed: Response<Unit>? = null
        // A failed upload reports its status the same way a fetch does: 500 gives ServerError.
        manager.upload(MultipartRequest(server.url + "/500").apply { body = bytes }) { failed = it }
        awaitMain { failed != null }
        assertEquals(NRError.ServerError, failed!!.error!!.errorCode)
    }
}
