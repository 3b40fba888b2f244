/*
 * Decodes image bytes in two BitmapFactory passes. The first pass reads only the dimensions. Those
 * are scaled with px and compared with half the screen size to pick a power-of-two sample size.
 * The second pass decodes at that sample size. The source is treated as high density and scaled to
 * the screen's density.
 */
package com.welrolix.sdkcore.utils.data

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import com.welrolix.sdkcore.utils.px

internal class SizingBitmapDecoder : BitmapDecoder {

    /**
     * Doubles the sample size while either half-dimension divided by it still reaches its target.
     * For a 1000x2000 image with a 300x500 request, the halves are 500 and 1000, and the size goes
     * 1, 2, 4 and stops at 4.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {

        val (height: Int, width: Int) = options.outHeight to options.outWidth

        var inSampleSize = 1

        // An image smaller than the request in both dimensions keeps a sample size of 1.
        if (height >= reqHeight || width >= reqWidth) {

            val (halfHeight: Int, halfWidth: Int) = height / 2 to width / 2

            while (halfHeight / inSampleSize >= reqHeight || halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    override fun decode(bitmapData: ByteArray): Bitmap? {

        BitmapFactory.Options().run options@{

            // The first pass only fills outWidth and outHeight, without allocating pixels.
            inJustDecodeBounds = true

            Resources.getSystem().displayMetrics.run {

                inScreenDensity = densityDpi

                inTargetDensity = densityDpi

                inDensity = DisplayMetrics.DENSITY_HIGH

                BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.size, this@options)

                val (reqWidth: Int, reqHeight: Int) = (widthPixels * 0.5).toInt() to (heightPixels * 0.5).toInt()

                // Bounds are -1 when the header cannot be read, and those are left unchanged.
                if (outWidth > -1) {
                    outWidth = outWidth.px
                }
                if (outHeight > -1) {
                    outHeight = outHeight.px
                }
                // Calculate inSampleSize
                inSampleSize = calculateInSampleSize(this@options, reqWidth, reqHeight)

                // Decode bitmap with inSampleSize set
                inJustDecodeBounds = false

                // Returns null if the bytes cannot be decoded.
                return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.size, this@options)
            }
        }
    }
}
