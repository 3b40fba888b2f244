/*
 * Runs HTTP requests in an IO coroutine scope through one shared DataManager, keeping cacheable
 * results in an LruCache keyed by request id. For a cacheable request, callers waiting on the same
 * id are queued in callbacks. Only the first of them starts a connection. CacheableDataResponse
 * then stores the result and notifies and removes every queued callback on the main dispatcher.
 * Successful results are stored without expiry. Errors with four specific codes are cached for two
 * minutes, so repeat requests get the error without reconnecting. Expired entries are swept at
 * most once per four minutes, when the cache is read.
 */
package com.welrolix.sdkcore.utils.data

import android.graphics.Bitmap
import android.util.Log
import android.util.LruCache
import com.welrolix.sdkcore.utils.NRError
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.MultipartRequest
import com.welrolix.sdkcore.utils.network.NRConnection
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response
import com.welrolix.sdkcore.utils.toNRError
import java.lang.System.currentTimeMillis
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Iterates over the snapshot copy, so removing entries from the live cache does not disturb the
 * loop. Each isExpired call also marks its entry expired for good. Returns the same cache so calls
 * can be chained.
 */
internal fun LruCache<String, CacheableData>.clearExpired(now: Long):LruCache<String, CacheableData>{

    Log.v("coroutines", "starting clearExpired ..")

    val entries = snapshot()

    entries.filter { it.value.isExpired(now) }.forEach { entry ->
        Log.d("coroutines", "clearExpired: removing = ${entry.key}")
        remove(entry.key)
    }

    return this
}

internal class DataManager private constructor(): CoroutineScope {

        private val cachedItems = LruCache<String, CacheableData>(CacheSize)
        /**
         * Every launch in this scope runs on Dispatchers.IO under job unless it names another
         * dispatcher, so cancelling job reaches all of those coroutines.
         */
        override val coroutineContext: CoroutineContext
            get() = Dispatchers.IO + job

        /**
         * Synchronized so only one caller at a time checks and updates lastCleanupTime. A sweep
         * runs when more than CacheCleanupPeriod ms have passed since the last one: after a sweep
         * at 0, a read at 250000 sweeps again, but a read at 200000 does not.
         */
        @Synchronized
        private fun getCache(): LruCache<String, CacheableData> = cachedItems.let {
            currentTimeMillis().apply {
                if ((this - lastCleanupTime) > CacheCleanupPeriod){
                    lastCleanupTime = this
                    return it.clearExpired(this)
                }
            }
            return it
        }

        /**
         * Returns the cached value only if it is a Bitmap, so a cached error or another type gives
         * null. It does not check the item's own expiry.
         */
        fun getImageById(imageId: String): Bitmap? {
            return getCache()[imageId]?.data as? Bitmap
        }

        /**
         * Starts at 0, so the first cache access always runs a sweep.
         */
        private var lastCleanupTime: Long = 0

        private var job: CompletableJob = Job()

        /**
         * Holds the callbacks waiting for an in-flight cacheable request, keyed by request id. A
         * non-empty list means a fetch for that id is already running.
         */
        internal val callbacks = ConcurrentHashMap<String, CopyOnWriteArrayList<OnDataResponse<*>>>()

        /**
         * Uncacheable requests connect directly with the caller's callback. A cacheable one is
         * answered from the cache on the main dispatcher when present and unexpired; otherwise its
         * callback joins the waiting list. Returns the launched Job.
         */
        fun <T> fetchData(request: HttpRequest, responseCallback: OnDataResponse<T>) = launch {
            if (!request.isCacheable) {
                launch {
                    Log.i("coroutines",">>> fetching response for uncacheable request ${request.requestId}")
                    with(NRConnection) { connect(request, responseCallback) }
                }
            } else {
                // A cacheable request must carry a requestId; a null one throws here, inside the
                // coroutine.
                val requestId = request.requestId!!
                val cachedItem = getCached(requestId)

                // getCached has already removed an expired entry but still returns it, so expiry
                // has to be rechecked here.
                val isExpired = cachedItem == null || cachedItem.isExpired(currentTimeMillis())
                if (isExpired) {
                    with(callbacks.getOrPut(requestId) { CopyOnWriteArrayList() }) {
                        // only the first callback waiting on this request id triggers the fetch;
                        // the check and the add are one step against the responses' removeAll
                        val needFetch = synchronized(this) { isEmpty().also { add(responseCallback) } }

                        if (needFetch) {
                            launch {
                                Log.i("coroutines",">>> fetching response for request ${request.requestId}")
                                with(NRConnection) { connect(request, CacheableDataResponse(responseCallback)) }
                            }
                        }
                    }
                } else {
                    // The cached value may be an NRError stored by cacheError. That value goes to
                    // onError instead of onResponse.
                    launch(Dispatchers.Main) {
                        try {
                            when (val data = cachedItem!!.data) {
                                is NRError -> {
                                    Log.d("coroutines","** cached item is error ${request.requestId}")
                                    responseCallback.onError(data)
                                }
                                else -> {
                                    Log.d("coroutines","** cached item is valid ${request.requestId}")
                                    // The cast to T is unchecked because of erasure. A
                                    // ClassCastException raised while the callback uses the value
                                    // is caught below and reported through onError.
                                    responseCallback.onResponse(Response(request, data as T))
                                }
                            }
                        } catch (ex: ClassCastException){
                            ex.printStackTrace()
                            responseCallback.onError(ex.toNRError())
                        }
                    }
                }
            }
        }

        /**
         * Removes an entry it finds expired but still returns it, so callers must check isExpired
         * themselves. A missing entry gives null.
         */
        internal fun getCached(requestId: String): CacheableData? {
            val cacheableData = getCache()[requestId]
            val log = cacheableData?.let {
                ">>> got cached data for: $requestId"
            }
            if (cacheableData != null && cacheableData.isExpired(currentTimeMillis())) {
                Log.i("coroutines","$log. **EXPIRED**; removing from cache")
                getCache().remove(requestId)
            } else {
                Log.i("coroutines", log ?: "$requestId not in cache")
            }
            return cacheableData
        }

        /**
         * Passed to NRConnection in place of the caller's callback. It caches the result and hands
         * it to every callback queued under the same request id. As an inner class, it launches in
         * DataManager's scope.
         */
        inner class CacheableDataResponse<T>(private val callback: OnDataResponse<T>) : OnDataResponse.Defaults<T>() {

            override fun onResponse(response: Response<T>) {

                Log.d("coroutines","onResponse: running on: ${Thread.currentThread()}")

                val data = response.data
                val requestId = response.requestId()

                // Only non-null data is cached, with -1 meaning no expiry. A null result still
                // notifies the waiting callbacks.
                data?.let { result ->
                    getCache().put(requestId!!, CacheableData(requestId, -1L, result))
                }

                // every callback waiting on this request is notified and removed
                val waiting = callbacks[requestId] ?: return
                // Locking the list makes the drain one step with fetchData's isEmpty-and-add. A
                // callback is therefore either notified here or starts a new fetch.
                synchronized(waiting) {
                    waiting.removeAll { cb ->
                        Log.v("coroutines","callback.onResponse  = $requestId, $cb")
                        // Each notification is launched on the main dispatcher, so callbacks run
                        // after the lock is released, not under it.
                        launch(Dispatchers.Main) {
                            (cb as OnDataResponse<T>).onResponse(response)
                        }
                        true
                    }
                }
            }

            override fun onError(error: NRError) {

                Log.d("coroutines","onError: running on: ${Thread.currentThread()}")

                // The error is cached in a separate IO coroutine, so callbacks may be notified
                // before it is stored.
                launch { cacheError(error) }

                // error.data carries the request id. Without an id, only this wrapper's own
                // callback gets the error, and no queued callback is released.
                val id = error.data as String?

                if (id == null) {
                    launch(Dispatchers.Main) { callback.onError(error) }
                    return
                }

                val waiting = callbacks[id] ?: return
                synchronized(waiting) {
                    waiting.removeAll { cb ->
                        Log.v("coroutines","callback.onError  = $id, $cb")
                        launch(Dispatchers.Main) {
                            cb.onError(error)
                        }
                        true
                    }
                }
            }

            /**
             * Delegates to the wrapped callback, so the wrapper reports the caller's expected
             * type.
             */
            override fun <T> getType(): Type = callback.getType<T>()
        }

        /**
         * Cancels the running coroutines but leaves job usable for later launches. Waiting
         * callbacks are dropped without being notified.
         */
        fun clear() {
            job.cancelChildren()
            callbacks.clear()
        }

        /**
         * Cancels job itself. Since job is private and never reassigned, any coroutine launched in
         * this scope afterwards is cancelled at once.
         */
        fun destruct() {
            job.cancel()
            callbacks.clear()
        }

        /**
         * Absolute expiry for a cached error, two minutes ahead: a now of 1000000 gives 1120000.
         */
        private fun getExpirationTime() = System.currentTimeMillis() + TimeTillExpires

        /**
         * Keys the error by the request id in error.data; an error without an id is not cached.
         */
        internal fun cacheError(error: NRError) {
            Log.d("coroutines","cacheError: running on: ${Thread.currentThread()}")
            (error.data as String?)?.let { key ->

                getCached(key)?.let {
                    // An unexpired cached error is kept, so repeat failures do not extend its
                    // expiry.
                    if (!it.isExpired(currentTimeMillis())) {
                        Log.d("coroutines","error on $key is already cached and still valid")
                        return
                    }
                }

                when (error.errorCode) {
                    // Only these four codes are cached; any other code lets the next request retry
                    // at once.
                    NRError.ServerError, NRError.EmptyError, NRError.ClientError, NRError.ConnectionException -> {
                        getCache().put(
                            key,
                            CacheableData(key, getExpirationTime(), error)
                        )
                        Log.e("coroutines",">>> caching error ${error.errorCode} for $key")
                    }
                    else ->
                        Log.w("coroutines",">>> NOT caching error ${error.errorCode}, for $key")
                }
            }
        }

        companion object {
            /**
             * In milliseconds: 120000, which is two minutes.
             */
            const val TimeTillExpires = 2 * 60 * 1000

            const val CacheSize = 10 * 1024 * 1024

            /**
             * In milliseconds: 240000, which is four minutes between sweeps.
             */
            const val CacheCleanupPeriod = 4 * 60 * 1000

            fun getInstance() = instance

            /**
             * Created eagerly with the companion object and shared by every caller of getInstance.
             */
            private val instance: DataManager =
                DataManager()
        }

        /**
         * Both outcomes reach onUpload as a Response, with an error wrapped together with its
         * request. A null onUpload drops the result.
         */
        fun upload(request: MultipartRequest, onUpload: ((Response<Unit>) -> Unit)? = null) = launch {
            fetchData(request, object : OnDataResponse<Unit> {
                override fun onResponse(response: Response<Unit>) {
                    onUpload?.invoke(response)
                }

                override fun onError(error: NRError) {
                    onUpload?.invoke(Response(request,error))
                }

                override fun <T> getType(): Type = Unit::class.java
            })
        }

        /**
         * As with upload, errors reach onDownload as a Response. getType gives Bitmap as the
         * expected result type.
         */
        fun downloadImage(request: HttpRequest, onDownload: (Response<Bitmap>) -> Unit) = launch {
            fetchData(request, object : OnDataResponse<Bitmap> {
                override fun onResponse(response: Response<Bitmap>) {
                    onDownload.invoke(response)
                }

                override fun onError(error: NRError) {
                    onDownload(Response(request,error))
                }

                override fun <T> getType(): Type {
                    return Bitmap::class.java
                }
            })
        }
    }
