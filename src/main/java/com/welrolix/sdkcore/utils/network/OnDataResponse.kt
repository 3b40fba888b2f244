/*
 * Both result callbacks default to doing nothing, so an implementer overrides only the outcome it
 * needs and must supply only getType.
 */
package com.welrolix.sdkcore.utils.network

import com.welrolix.sdkcore.utils.NRError
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Typed callback of a fetch: getType tells NRConnection what to turn the body into, and
 * getTypeAdapter, when not null, is registered with Gson for that type.
 */
interface OnDataResponse<T> {
    fun onResponse(response: Response<T>) {}
    fun onError(error: NRError) {}
    /**
     * Declares its own T, separate from the interface's T, so implementations simply return a
     * Type.
     */
    fun <T> getType(): Type
    fun getTypeAdapter(): Any? = null

    /**
     * Takes the type from the type argument given where it is subclassed, e.g.
     * `object : OnDataResponse.Defaults<Bitmap>()` answers Bitmap.
     */
    abstract class Defaults<T> : OnDataResponse<T> {
        /**
         * genericSuperclass is the direct superclass as written, so the runtime class must extend
         * Defaults itself and name a concrete type argument there.
         */
        override fun <T> getType(): Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
    }
}
