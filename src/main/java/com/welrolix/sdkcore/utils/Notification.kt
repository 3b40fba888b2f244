/*
 * Named notification with an optional payload; the class is open.
 */
package com.welrolix.sdkcore.utils

open class Notification @JvmOverloads constructor(val notification: String, val data:Any? = null)
