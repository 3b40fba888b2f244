/*
 * Data holder wrapping one nullable string, with value equality.
 */
package com.welrolix.sdkcore.utils

data class NStyle(val data:String?)
