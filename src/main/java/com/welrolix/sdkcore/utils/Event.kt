/*
 * Typed event carrying a mutable payload and an optional no-argument postEvent function.
 */
package com.welrolix.sdkcore.utils

open class Event @JvmOverloads constructor(val type: String, var data: Any? = null, val postEvent: (()->Unit)? = null)
