/*
 * Extension and top-level helpers for views, toasts and snackbars, bitmaps, dates, resources,
 * parcels, threading and JSON. Resource lookups share one path: a dotted name such as
 * "R.string.title" is split by toResourceNameNType, turned into an id by getResourceIdentifier,
 * and then read as a string, drawable or TypedValue, with 0 or null meaning not found. View
 * searches build on children() and walk the tree depth first. The date helpers compare local
 * calendar days through getDayStart and DayInMillis. No mutable state is kept; Gson instances and
 * date formatters are created on each call.
 */
package com.welrolix.sdkcore.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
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
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.welrolix.sdkcore.utils.network.OnDataResponse
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms; the Long literal keeps the product in Long arithmetic.
 */
const val DayInMillis = 24 /*hours*/ * 60 /*min*/ * 60 /*sec*/ * 1000L /*millis*/

/**
 * Uses the given view's window token, or the Activity's decor view token when the view is null, so
 * an Activity can hide the keyboard without a focused view.
 */
internal fun Context.hideKeyboard(view: View?) {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view?.windowToken ?: (this as? Activity)?.window?.decorView?.windowToken, 0)
}

/**
 * A null context gives false, as do landscape and undefined orientations.
 */
internal fun Context?.isPortraitMode(): Boolean {
    return this?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT
}

@JvmOverloads
internal fun toast(context: Context, string: String, timeout: Int = Toast.LENGTH_LONG, background: Drawable? = null) {
    val toast = Toast.makeText(context, string, timeout)
    background?.also { toast.view.background = it }
    toast.show()
}

@JvmOverloads
internal fun View.toast(text: String, timeout: Int = Toast.LENGTH_LONG, gravity: Int = -1, xOffset: Int = 0, yOffset: Int = 0): Toast  {
    val toast = Toast.makeText(context, text, timeout)
    if (gravity != -1)
        toast.setGravity(gravity, xOffset, yOffset)
    toast.show()
    return toast
}

/**
 * Margins are read as left, top, right, bottom and are applied only when at least four are given.
 * A backgroundColor of -1 keeps the default background.
 */
@JvmOverloads
internal fun View.snack(text: String, timeout: Int = Snackbar.LENGTH_LONG, @IdRes anchorId:Int = View.NO_ID, anchorGravity: Int = Gravity.CENTER, margins:IntArray = IntArray(0), backgroundColor: Int = -1, disableSwipes: Boolean = true): Snackbar  {
    val snackbar = Snackbar.make(this, text, timeout)
    (snackbar.view.layoutParams as? CoordinatorLayout.LayoutParams)?.also {
        // Under a CoordinatorLayout the snackbar is anchored only when an anchor id is given.
        // Under a FrameLayout it is pinned to the bottom at wrap-content height.
        if (anchorId != View.NO_ID) {
            it.setAnchorId(anchorId)
            it.anchorGravity = anchorGravity
        }
    } ?: kotlin.run {
        (snackbar.view.layoutParams as? FrameLayout.LayoutParams)?.also {
            it.gravity = Gravity.BOTTOM
            it.height= ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
    if (margins.size >= 4)
        (snackbar.view.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(margins[0], margins[1], margins[2], margins[3])

    if (backgroundColor != -1)
        snackbar.view.setBackgroundColor(backgroundColor)

    val snackbarView = snackbar.view
    if (disableSwipes)
        // The listener removes itself on the first pre-draw, after show() has attached the view.
        // It then clears the CoordinatorLayout behavior, which is what handles swipe-to-dismiss.
        // Returning true lets that first frame draw.
        snackbarView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                snackbarView.viewTreeObserver.removeOnPreDrawListener(this)
                (snackbarView.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = null
                return true
            }
        })

    snackbar.show()
    return snackbar
}

/**
 * Checks this view, then its own subtree (or its parent's subtree for a non-group), then climbs
 * one ancestor at a time. It returns the first match found in the nearest enclosing subtree, or
 * null once the root is passed.
 */
internal fun View.searchForView(id: Int): View? {
    if (this.id == id)
        return this

    val viewGroup = if (this is ViewGroup) this else this.parent as? ViewGroup

    if (viewGroup is ViewGroup){
        return viewGroup.findViewById(id) ?: (viewGroup.parent as? ViewGroup)?.searchForView(id)
    }
    return null
}

internal fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
        inflate(layoutRes, this, attachToRoot)

internal fun View.inflate(@LayoutRes layoutRes: Int, root: ViewGroup?, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, root, attachToRoot)
}

@JvmOverloads
internal fun View.visibility(visible: Boolean, hideState: Int = View.GONE ) {
    visibility = if (visible) View.VISIBLE else hideState
}

/**
 * Pre-order depth-first search that includes this view. The lazy sequence stops at the first
 * match, so later siblings are not visited.
 */
internal fun <T: View> View.findOptionalIncSelf(@IdRes id: Int): T? {
    return when {
        this.id == id -> this as T
        this is ViewGroup -> children().asSequence().mapNotNull { it.findOptionalIncSelf<T>(id) }.firstOrNull()
        else -> null
    }
}

/**
 * Same walk as findOptionalIncSelf, but it matches by class, so subclasses of type also count.
 */
internal fun <T: View> View.findFirstOfType(type: Class<T>): T? {
    return when {
        type.isInstance(this) -> this
        this is ViewGroup -> children().asSequence().mapNotNull { it.findFirstOfType(type) }.firstOrNull()
        else -> null
    } as? T
}

/**
 * Returns backBitmap itself when frontDrawable is null. Otherwise it builds a new bitmap:
 * backBitmap clipped to 24px rounded corners, with frontDrawable centred on top. For a 100x100
 * back and a 40x40 front, the front is drawn at (30, 30). A front larger than the back gets
 * negative offsets and is cropped.
 */
internal fun bitmapOverlay(backBitmap: Bitmap, frontDrawable: Drawable?): Bitmap? {

    if (frontDrawable != null) {
        // The overlay has the back bitmap's size and config, so rounded corners outside the drawn
        // rect stay transparent.
        val overlay = Bitmap.createBitmap(Resources.getSystem().displayMetrics, backBitmap.width, backBitmap.height, backBitmap.config)

        // Needs a front drawable with positive intrinsic width and height, because createBitmap
        // rejects non-positive sizes.
        val frontBitmap = Bitmap.createBitmap(frontDrawable.intrinsicWidth, frontDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvasOfBitmap = Canvas(frontBitmap)
        frontDrawable.setBounds(0, 0, frontDrawable.intrinsicWidth, frontDrawable.intrinsicHeight)
        frontDrawable.draw(canvasOfBitmap)
        val canvas = Canvas(overlay)

        val leftPx= (canvas.width - frontBitmap.width) / 2f
        val topPx = (canvas.height - frontBitmap.height) / 2f

        // The shader samples backBitmap at the same coordinates, so the rounded rect paints the
        // back image clipped to its corners.
        val backShader = BitmapShader(backBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val clipPaint = Paint().apply {
            isAntiAlias = true
            shader = backShader
        }

        val rectF = RectF(0f, 0f, backBitmap.width.toFloat(), backBitmap.height.toFloat())
        val round = 24f
        canvas.drawRoundRect(rectF, round, round, clipPaint)

        // Drawn after the rounded back, so the front sits on top; a null paint draws it unscaled.
        canvas.drawBitmap(frontBitmap, leftPx, topPx, null)


        return overlay
    }

    return backBitmap
}

/**
 * Pixels to dp, truncated. With density 2.0, 48.dp is 24; with 1.5, 5.dp is 3.
 */
internal val Int.dp
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * dp to pixels, truncated. With density 1.5, 5.px is 7.
 */
@get:JvmName("toPx")
internal val Int.px
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

internal fun <T : Any> T.weakRef(): WeakReference<T> {
    return WeakReference(this)
}

internal fun Any?.ifNotNull(block: () -> Unit) {
    if (this != null) {
        block()
    }
}

internal fun <T> T?.notNull(f: (it: T) -> Unit) {
    if (this != null) f(this)
}

internal fun String.toSpanned(): Spanned {
    return SpannedString(this)
}

/**
 * Loads assets/fonts/<fontName>. A missing or unreadable font raises a RuntimeException, and
 * Typeface.DEFAULT is returned instead.
 */
internal fun Context.getTypeface(fontName: String): Typeface {
    return try {
        Typeface.createFromAsset(assets, "fonts/$fontName")
    } catch (runtime: RuntimeException) {
        Typeface.DEFAULT
    }
}

/**
 * The Long is formatted as epoch milliseconds in the default time zone.
 */
internal fun Long.toDateFormat(pattern: String,  locale: Locale = Locale.getDefault()) : String {
    return SimpleDateFormat(pattern, locale).format(this)
}

/**
 * Both times are moved to local midnight before dividing, and rounding absorbs 23- or 25-hour
 * daylight-saving days. 23:00 on one day against 01:00 the next gives 1. The result is negative
 * when newerTime is the earlier day.
 */
internal fun getDaysBetween(newerTime: Long, olderTime: Long): Long {
    return Math.round((getDayStart(newerTime) - getDayStart(olderTime)) / DayInMillis.toDouble())
}

/**
 * Compares year and day-of-year in the default time zone, so the same calendar date in different
 * years is not a match.
 */
internal fun isSameDay(date1: Long, date2: Long): Boolean {
    val cal1 = Calendar.getInstance()
    val cal2 = Calendar.getInstance()
    cal1.timeInMillis = date1
    cal2.timeInMillis = date2
    return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
}

internal fun getDayStart(dateTime: Long): Long {
    val calendar = Calendar.getInstance().apply {
        timeInMillis = dateTime
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    return calendar.timeInMillis
}

/**
 * Gives the erased class of T; for a generic T such as List<String>, only List is returned.
 */
internal inline fun <reified T : Any> OnDataResponse<T>.getT(): Type {
    return T::class.java
}

/**
 * The first segment is ignored, the second is the type and the rest is rejoined as the name.
 * "R.string.app_name" gives ("app_name", "string"), and "R.style.Theme.App" gives ("Theme.App",
 * "style"). Fewer than three segments gives null.
 */
internal fun String.toResourceNameNType(): Pair<String, String>? {
    return split(".").takeIf { it.size >= 3 }?.run {
        Pair(subList(2, size).joinToString("."), this[1])
    }
}

/**
 * A null or blank receiver resolves resourceName as a string resource. If that fails, it falls
 * back to the resourceName text itself.
 */
internal fun String?.defaultsTo(context: Context?, resourceName: String) : String = if (isNullOrBlank()) context?.getStringResource(resourceName)?.toString() ?: resourceName else this!!

internal fun Context.getStringResource(resourceName: String): CharSequence? {
    return getResource(this, resourceName)?.string
}

/**
 * Format args are substituted into the string. An unknown name gives null.
 */
internal fun Context.getStringResource(resourceName: String, vararg formatArgs:String): String? {
    return getResourceIdentifier(this, resourceName).takeIf {it != 0}?.let {
            resources.getString(it, *formatArgs)
    }
}

internal fun Context.getDrawableResource(resourceName: String?): Drawable? {
    return resourceName?.let { getResourceIdentifier(this, it).takeIf { it != 0 } }?.let { resources.getDrawable(it) }
}

/**
 * getValue resolves references, so an entry that points at another resource yields the final
 * value.
 */
internal fun getResource(context: Context, resourceName: String): TypedValue? {
   return getResourceIdentifier(context, resourceName).takeIf { it != 0 }?.let {
       val value = TypedValue()
       context.resources.getValue(it, value, true)
       value
   }
}

/**
 * Looks only in the app's own package. A malformed name, or one getIdentifier cannot find, gives
 * 0, which every caller here treats as missing.
 */
internal fun getResourceIdentifier(context: Context, resourceName: String): Int {
    val resourceData = resourceName.toResourceNameNType()

    return resourceData?.let { (resName, resType) ->
        context.resources.getIdentifier(resName, resType, context.packageName)

    } ?: 0
}

/**
 * A null string read from the parcel comes back as the empty string.
 */
internal fun Parcel.readSafeString(): String {
    return readString() ?: ""
}

/**
 * Reads the int flag that writeNullable writes before the value; any nonzero flag means a value
 * follows. Calls must pair with writeNullable in the same order.
 */
internal inline fun <T> Parcel.readNullable(reader: (Parcel) -> T): T? {
    return if (this.readInt() != 0)
        reader(this)
    else
        null
}

/**
 * Writes 1 before a present value and 0 for null, so the reader knows whether to read the value.
 */
internal inline fun <T> Parcel.writeNullable(value: T?, writer: Parcel.(T) -> Unit) {
    if (value != null) {
        this.writeInt(1)
        this.writer(value)
    } else {
        this.writeInt(0)
    }
}

/**
 * On the main thread the block runs at once. Otherwise it is posted to Dispatchers.Main and runs
 * later, so the caller does not wait.
 */
internal fun <T> T.runMain( run : (T) -> Unit ){
    if (Thread.currentThread() == Looper.getMainLooper().thread)
        run(this)
    else {
        GlobalScope.launch(Dispatchers.Main) {
            run(this@runMain)
        }
    }
}

/**
 * An empty list gives "" rather than "[]".
 */
internal fun <T: Any?> List<T>.toJson() = if (size > 0) Gson().toJson(this) else ""

/**
 * A boxed Double that is a whole number is written as a long, so 3.0 becomes 3 and 2.5 stays 2.5.
 * Any serialization exception gives an empty array.
 */
internal fun  Any.asByteArray(): ByteArray {
    try {
        // whole-number doubles are written as longs
        val gson = GsonBuilder()
            .registerTypeAdapter(Double::class.javaObjectType, JsonSerializer { src: Double?, typeOfSrc: Type?, context: JsonSerializationContext? ->
                if (src != null && src == src.toLong().toDouble()) JsonPrimitive(src.toLong()) else JsonPrimitive(src)
            })
            .create()

        return gson.toJson(this).toByteArray()
    } catch (ex: Exception) {
    }
    return ByteArray(0)
}

/**
 * Parses the bytes as a UTF-8 JSON string into T. Any parse exception gives null.
 */
internal inline fun <reified T : Any> ByteArray.fromByteArray(): T? {
    try {
        val gson = GsonBuilder()
            .registerTypeAdapter(Double::class.java, JsonSerializer { src: Double?, typeOfSrc: Type?, context: JsonSerializationContext? ->
                if (src != null && src == src.toLong().toDouble()) JsonPrimitive(src.toLong()) else JsonPrimitive(src)
            })
            .create()


        return  gson.fromJson(String(this), T::class.java)
    } catch (ex: Exception) {
    }

    return null
}

internal fun Context?.runNotNull(block: (Context) -> Unit) {
    this?.also {
        block(it)
    }
}

/**
 * Returns a new snapshot list; a non-group view gives an empty list.
 */
internal fun View.children(): List<View> {
    if (this !is ViewGroup ) return emptyList()
    return (0 until childCount).map { getChildAt(it) }.toList()
}

/**
 * Iterates the live child list without building one; the action should not add or remove children.
 */
internal inline fun View.forEachChild(action: (View) -> Unit) {


    if(this !is ViewGroup) return

    for (i in 0 until childCount) {
        action(getChildAt(i))
    }
}

/**
 * A key mapped to null also gives defValue.
 */
internal fun <K, V> Map<K, V>.getValueOrDefault(key: K, defValue: V): V {
    return this[key] ?: defValue
}

internal fun < T> List< T>.activateForEach(action: (T) -> Unit) {
    for (element in this) action(element)
}

/**
 * Returns null when the receiver is null or the cast fails.
 */
internal fun <T> Any?.getAs(): T? {
    return this?.let { it as? T }
}
