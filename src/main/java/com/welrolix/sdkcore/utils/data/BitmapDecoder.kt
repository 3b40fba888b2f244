/*
 * Declares one way to turn raw image bytes into a Bitmap, possibly null.
 */
package com.welrolix.sdkcore.utils.data

import android.graphics.Bitmap

internal interface BitmapDecoder {

    @Throws(OutOfMemoryError::class, Exception::class)
    fun decode(bitmapData:ByteArray):Bitmap?
}
