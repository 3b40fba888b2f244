/*
 * Result holder pairing optional data with an optional, mutable NRError.
 */
package com.welrolix.sdkcore.utils

open class DataStructure<out T> @JvmOverloads constructor(val data: T? = null, var error: NRError? = null)
