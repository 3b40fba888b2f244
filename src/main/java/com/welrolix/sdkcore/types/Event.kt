/*
 * Carries an event type string, an optional payload and an optional follow-up callback.
 */
package com.welrolix.sdkcore.types

import kotlin.jvm.JvmOverloads

open class Event @JvmOverloads constructor(val type: String, val data: Any? = null,
                                           val postEvent: (()->Unit)? = null)
