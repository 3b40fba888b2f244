/*
 * Helpers for Android apps: showing toasts and snackbars, finding and inflating views, compositing
 * bitmaps, converting pixel sizes, null checks, local-calendar day arithmetic, turning throwables
 * and HTTP error responses into NRError, resolving resources from dotted names, nullable Parcel
 * fields and main-thread dispatch. Resource lookups form a chain: toResourceNameNType splits a
 * name, getResourceIdentifier turns it into an id, and getResource, getDrawableResource,
 * getStringResource and defaultsTo build on that id. getDaysBetween depends on getDayStart.
 * readNullable must read fields in the same order writeNullable wrote them.
 */
package com.welrolix.sdkcore.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.Parcel
import android.support.annotation.IdRes
import android.support.annotation.LayoutRes
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.text.Spanned
import android.text.SpannedString
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.welrolix.sdkcore.types.NRError
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@JvmOverloads
fun toast(context: Context, string: String, timeout: Int = Toast.LENGTH_LONG) {
    Toast.makeText(context, string, timeout).show()
}

/**
 * Returns the shown Toast so the caller can cancel it. A gravity of -1 keeps the platform's
 * default position, and the offsets are used only when a gravity is given.
 */
@JvmOverloads
fun View.toast(text: String, timeout: Int = Toast.LENGTH_LONG, gravity: Int = -1, xOffset: Int = 0, yOffset: Int = 0): Toast {

    val snackbar = Toast.makeText(this.context, text, timeout)
    if (gravity != -1) {
        snackbar.setGravity(gravity, xOffset, yOffset)
    }
    snackbar.show()

    return snackbar
}

/**
 * The snackbar view's layout params are cast to CoordinatorLayout.LayoutParams, so this view must
 * sit where the snackbar ends up in a CoordinatorLayout, or the cast throws. An anchorId or
 * backgroundColor of -1 means unset. Margins are applied only when at least four values are given,
 * read as left, top, right, bottom, and any extra values are ignored.
 */
@JvmOverloads
fun View.snack(
        text: String,
        timeout: Int = Snackbar.LENGTH_LONG,
        @IdRes anchorId: Int = -1,
        anchorGravity: Int = Gravity.CENTER,
        margins: IntArray = intArrayOf(),
        backgroundColor: Int = -1,
        disableSwipes: Boolean = true
): Snackbar {

    val snackbar = Snackbar.make(this, text, timeout)
    snackbar.view.let {
        val layoutParams = it.layoutParams as CoordinatorLayout.LayoutParams
        if (anchorId != -1) {
            layoutParams.anchorId = anchorId
            layoutParams.anchorGravity = anchorGravity
        }
        if (margins.size >= 4)
            layoutParams.setMargins(margins[0], margins[1], margins[2], margins[3])

        if (backgroundColor != -1) {
            it.setBackgroundColor(backgroundColor)
        }

        // Assigning the params again, rather than only changing their fields, is what makes the
        // view request a new layout.
        snackbar.view.layoutParams = layoutParams

        if (disableSwipes) {
            // Dropping the layout behavior removes swipe-to-dismiss
            it.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The listener removes itself first so that it runs only on the first draw.
                    it.viewTreeObserver.removeOnPreDrawListener(this)

                    val lp = it.layoutParams as CoordinatorLayout.LayoutParams
                    lp.behavior = null
                    // Returning true lets this draw pass go ahead.
                    return true
                }
            })
        }
    }

    snackbar.show()

    return snackbar
}

/**
 * The search may climb to the top of the hierarchy, and each level's findViewById searches its
 * whole subtree again. It returns null when no view up to the topmost ViewGroup has the id.
 */
fun View.searchForView(id: Int): View? {
    if (this.id == id) {
        return this
    } else {
        // Searches this view's group first, then climbs one parent at a time, up to the first
        // parent that is no ViewGroup.
        val viewGroup = if (this is ViewGroup) this else this.parent
        if (viewGroup is ViewGroup) {
            viewGroup.findViewById<View>(id)?.let {
                return it
            }

            if (viewGroup.parent is ViewGroup) {
                return (viewGroup.parent as ViewGroup).searchForView(id)
            }
        }
    }

    return null
}


/**
 * With attachToRoot false, this group supplies only the layout params, and the inflated view is
 * returned without being attached. With true, LayoutInflater returns the root instead.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
        inflate(layoutRes, this, attachToRoot)

fun View.inflate(@LayoutRes layoutRes: Int, root: ViewGroup?, attachToRoot: Boolean = false): View =
        LayoutInflater.from(context).inflate(layoutRes, root, attachToRoot)

/**
 * The safe cast yields null both when no view has the id and when the view found is not a T.
 */
private inline fun <reified T : View> View.findOptionalIncSelf(@IdRes id: Int): T? =
        if (this.id == id) this as T else findViewById<View>(id) as? T

/**
 * Returns backBpm itself when frontBpm is null. Otherwise it builds a new bitmap of the same size
 * and config: the back image with 24-pixel rounded corners and the drawable centered on it at its
 * intrinsic size. For a 200x100 back and a 40x40 drawable, left = 80 and top = 30. The drawable
 * needs a positive intrinsic size.
 */
fun bitmapOverlay(backBpm: Bitmap, frontBpm: Drawable?): Bitmap? {

    return frontBpm?.let {
        val bmOverlay = Bitmap.createBitmap(backBpm.width, backBpm.height, backBpm.config)

        val frontBitmap = Bitmap.createBitmap(it.intrinsicWidth, it.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frontBitmap)
        it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
        it.draw(canvas)

        val bmCanvas = Canvas(bmOverlay)
        val left = (bmCanvas.width - frontBitmap.width) / 2f
        val top = (bmCanvas.height - frontBitmap.height) / 2f

        // The CLAMP shader fills the rounded rectangle with backBpm's own pixels, so the corners
        // outside the curve keep the new bitmap's initial pixels.
        val shader = BitmapShader(backBpm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val paint = Paint().apply {
            isAntiAlias = true
            setShader(shader)
        }

        val rect = RectF(0f, 0f, backBpm.width.toFloat(), backBpm.height.toFloat())
        bmCanvas.drawRoundRect(rect, 24f, 24f, paint)
        // A null paint draws the front bitmap unscaled on top of the back.
        bmCanvas.drawBitmap(frontBitmap, left, top, null)

        bmOverlay

    } ?: backBpm


}

/**
 * Divides by the system display density and truncates. At density 2.75, 100.dp gives 36.
 */
val Int.dp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * Multiplies by the density and truncates. At density 2.75, 10.px gives 27.
 */
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()



/**
 * T is not reified, so this cast is not checked here. A wrong type shows up only where the result
 * of get() is used.
 */
fun <T> Any.weakRef(): WeakReference<T> = WeakReference<T>(this as T)

/**
 * The block runs only for a non-null receiver and is not passed that receiver. notNull below does
 * pass it.
 */
fun Any?.ifNotNull(block: () -> Unit) {
    this?.run { block() }
}

fun <T> T.notNull(f: (T) -> Unit) {
    if (this != null) f(this)
}

fun String.toSpanned():Spanned = SpannedString(this)

/**
 * createFromAsset throws a RuntimeException for a missing or bad font file, which is mapped to
 * Typeface.DEFAULT. A new Typeface is created on every call.
 */
fun Context.getTypeface(fontName: String): Typeface {

    return try {
        Typeface.createFromAsset(assets, "fonts/" + fontName)
    } catch (runtime: RuntimeException) {
        Typeface.DEFAULT
    }

}

/**
 * A new SimpleDateFormat is made on each call, so no formatter is shared across threads. An
 * invalid pattern throws IllegalArgumentException.
 */
fun Long.toDateFormat(pattern:String, locale: Locale = Locale.getDefault()):String{
    return "${SimpleDateFormat("$pattern", locale).format(this)}"
}

/**
 * 24 × 60 × 60 × 1000, the same value as TimeUnit.DAYS.toMillis(1).
 */
const val DayInMillis = 86400000L

/**
 * The result is negative when newerTime falls on an earlier day than olderTime.
 */
fun getDaysBetween(newerTime : Long, olderTime : Long): Long {
    // Both times are moved to local midnight first, so 23:00 one day and 01:00 the next count as 1
    // day. A 23- or 25-hour day across a daylight-saving change is rounded to one.
    return Math.round((getDayStart(newerTime) - getDayStart(olderTime)) / TimeUnit.DAYS.toMillis(1).toDouble())
}

/**
 * Both dates use the default time zone. Comparing the year as well keeps day 1 of one year from
 * matching day 1 of another.
 */
fun isSameDay(date1: Long, date2:Long) : Boolean {

    val cal1 = Calendar.getInstance()
    val cal2 = Calendar.getInstance()
    cal1.timeInMillis = date1
    cal2.timeInMillis = date2

    return cal1[Calendar.YEAR] == cal2[Calendar.YEAR] &&
            cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR]
}

/**
 * Returns local midnight, in the default time zone, of the day that contains dateTime.
 */
fun getDayStart(dateTime : Long): Long {
    val cal = Calendar.getInstance()
    cal.timeInMillis = dateTime
    cal[Calendar.HOUR_OF_DAY] = 0
    cal[Calendar.MINUTE] = 0
    cal[Calendar.SECOND] = 0
    cal[Calendar.MILLISECOND] = 0
    return cal.timeInMillis
}

fun Throwable.toNRError(): NRError {

    // DNS, socket and TLS failures all share the "Connection_exception" code. The NRError's
    // description comes from message, which may be null.
    return when (this) {
        is UnknownHostException -> NRError("Connection_exception", message)

        is SocketException -> NRError("Connection_exception", message)

        is SSLException -> NRError("Connection_exception", message)

        is OutOfMemoryError -> {
            Log.e("Error", "<< OutOfMemory >>: $message")
            NRError("OutOfMemoryError", message)
        }

        else -> NRError("general_error", message)
    }
}


fun HttpURLConnection.getError(): NRError? {

    // Only these ranges count as errors. For example, 404 gives "client_error", 503 gives
    // "server_error", and 302 or 511 give null, so the function returns null for them.
    val errorCode = when (responseCode) {
        in 200..229 -> null
        in 400..451 -> "client_error"
        in 500..510 -> "server_error"
        else -> null
    }

    errorCode?.let {
        val buffer = ByteArrayOutputStream()

        // The error body is read in 1 KB chunks until read returns -1.
        val data = ByteArray(1024)
        var count = 0
        try {
            // This return leaves the whole function with the parsed error. The finally block still
            // closes errorStream afterwards.
            return try {
                while (count != -1) {
                    count = errorStream.read(data, 0, data.size)
                    if (count != -1) {
                        buffer.write(data, 0, count)
                    }
                }

                val json = JsonParser().parse(String(buffer.toByteArray()))
                // Any code or description in the parsed body is replaced by the status category
                // and the HTTP status message.
                Gson().fromJson(json, NRError::class.java).apply {
                    this.errorCode = it
                    description = responseMessage
                }
            } catch (ex: Exception) {
                // Unreadable or non-JSON bodies give an NRError holding only the category and the
                // status message.
                NRError(errorCode = it, description = responseMessage)
            }

        } finally {
            buffer.flush()
            errorStream.close()
        }
    }

    return null
}

/**
 * The first segment is skipped, the second is the type and the rest is the name. "R.drawable.icon"
 * gives ("icon", "drawable"), "a.b.c.d" gives ("c.d", "b"), and fewer than three segments give
 * null.
 */
fun String.toResourceNameNType(): Pair<String, String>? {

    return this.split(".").takeIf { it.size >= 3 }?.run {
        Pair(subList(2, this.size).joinToString("."), this[1])
    }
}

/**
 * Also null when the resource exists but its TypedValue holds no string.
 */
fun Context.getStringResource(resourceName: String): CharSequence? {

    return getResource(resourceName)?.string
}

fun Context.getDrawableResource(resourceName: String?): Drawable? {

     return resourceName?.let {
         with(getResourceIdentifier(resourceName)) {
             takeIf { it != 0 }?.let {
                 resources.getDrawable(it)
             }
         }
     }
}

/**
 * Passing true for resolveRefs follows references to the final value.
 */
fun Context.getResource(resourceName: String): TypedValue? {

    return getResourceIdentifier(resourceName).takeIf { it != 0 }?.let { resourceId ->
        TypedValue().also {
            resources.getValue(resourceId, it, true)
        }
    }
}

/**
 * Looks up names only in this app's own package. It returns 0 for a malformed name or an unknown
 * resource, and the callers treat 0 as "not found".
 */
fun Context.getResourceIdentifier(resourceName: String): Int {

    return resourceName.toResourceNameNType()?.let { (name, type) ->
        resources.getIdentifier(name, type, packageName)

    } ?: 0
}

/**
 * Any nonzero flag means a value follows.
 */
inline fun <T> Parcel.readNullable(reader: (Parcel) -> T): T? = if (readInt() != 0) reader(this) else null

/**
 * Writes a flag of 1 followed by the value, or a flag of 0 alone.
 */
inline fun <T> Parcel.writeNullable(value: T?, writer: (Parcel, T) -> Unit) = value.run {
    if (this != null) {
        writeInt(1)
        writer(this@writeNullable, this)
    } else writeInt(0)
}

/**
 * A null or blank receiver falls back to the named string resource. If there is no context or no
 * such resource, it falls back to the receiver itself, so "  " stays "  " and null becomes "".
 */
fun String?.defaultsTo(context: Context?, resourceName: String): String {

    return if (this.isNullOrBlank())
        context?.getStringResource(resourceName)?.toString() ?: this ?: ""
    else this ?: ""
}

/**
 * Runs the block at once on the main thread. Otherwise it launches the block on Dispatchers.Main
 * in GlobalScope and returns without waiting, and the launch is tied to no lifecycle.
 */
fun <T> T.runInMain(run:(T) -> Unit) {
    with(Thread.currentThread() == Looper.getMainLooper().thread){
        if (this)
            run(this@runInMain)
        else {
            GlobalScope.launch(Dispatchers.Main){
                run(this@runInMain)
            }
        }
    }
}
