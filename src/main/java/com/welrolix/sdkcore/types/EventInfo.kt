/*
 * Holds an event's name with an optional payload and callback.
 */
package com.welrolix.sdkcore.types

import com.welrolix.sdkcore.utils.Completion

/**
 * JvmOverloads lets Java callers omit the defaulted trailing arguments.
 */
data class EventInfo @JvmOverloads constructor(
    val name : String,
    val extraData : Any? = null,
    val callback: Completion<Any>? = null)
