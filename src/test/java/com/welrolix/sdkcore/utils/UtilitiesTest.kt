/*
 * Covers the free helper functions and extensions of the utils package under Robolectric: the
 * synced clock and day arithmetic, resource lookup from dotted names, Parcel and JSON byte
 * helpers, density conversion, toasts and snackbars, view tree searches, the keyboard,
 * orientation, typefaces and main-thread dispatch. View tests build a real Activity with an
 * AppCompat theme through the activity helper, so views sit in a started, visible Activity.
 */
package com.welrolix.sdkcore.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import android.os.Parcel
import android.support.design.widget.CoordinatorLayout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import android.support.v7.appcompat.R as AppCompatR

/**
 * Round-trip model whose whole field shows that a Double with no fraction is written as 3, not
 * 3.0.
 */
data class Amounts(val whole: Double, val half: Double)

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a local time in one fixed month at the given day, hour and minute, always 30 seconds
     * past; the calendar keeps the current milliseconds.
     */
    private fun time(day: Int, hour: Int, minute: Int = 0) =
        Calendar.getInstance().apply { set(2026, Calendar.MARCH, day, hour, minute, 30) }.timeInMillis

    @Test
    fun clockAndDates() {
        // A thousand back-to-back calls must strictly increase, so the clock never repeats a value
        // even within one millisecond.
        val times = List(1000) { SystemUtil.syncedCurrentTimeMillis() }
        assertTrue(times.zipWithNext().all { (a, b) -> b > a })

        // Days are counted by calendar boundaries and not by 24-hour spans: 00:01 on day 2 against
        // 23:59 on day 1 is two minutes apart yet gives 1, and noon on day 1 against 01:00 on day
        // 4 gives -3 although under three full days lie between.
        assertEquals(1, getDaysBetween(time(2, 0, 1), time(1, 23, 59)))
        assertEquals(-3, getDaysBetween(time(1, 12), time(4, 1)))
        val zone = TimeZone.getDefault()
        // The default zone changes only for the next check and is restored in finally, so later
        // tests keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        // the 23-hour day that daylight saving time starts on still counts as one
        try { assertEquals(1, getDaysBetween(time(9, 12), time(8, 12))) } finally { TimeZone.setDefault(zone) }
        // 00:00:30 and 23:00:30 of one day match; 23:00 and the next day's 00:00 do not.
        assertTrue(isSameDay(time(5, 0), time(5, 23)))
        assertFalse(isSameDay(time(5, 23), time(6, 0)))
        // getDayStart must return midnight with zero milliseconds, so the expected value clears
        // MILLISECOND, which time() leaves set.
        assertEquals(Calendar.getInstance().apply { set(2026, Calendar.MARCH, 7, 0, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis,
            getDayStart(time(7, 15)))
        assertEquals("07.03.2026 15:00", time(7, 15).toDateFormat("dd.MM.yyyy HH:mm", Locale.US))
    }

    @Test
    fun resourcesByName() {
        // The first segment is ignored, the second is the type, and everything after it is the
        // name with its dots kept; fewer than three segments gives null.
        assertEquals("title" to "string", "x.string.title".toResourceNameNType())
        assertEquals("a.b" to "drawable", "x.drawable.a.b".toResourceNameNType())
        assertNull("string.title".toResourceNameNType())

        // Names resolve against the app's own resources, and a missing name gives null.
        assertNotNull(context.getDrawableResource("R.drawable.youtube_play"))
        assertNull(context.getDrawableResource("R.drawable.missing"))
        assertNull(context.getStringResource("R.string.missing"))
        // Asking for a string with a drawable name returns that resource's value, which is the
        // path of the PNG file.
        assertTrue(context.getStringResource("R.drawable.youtube_play").toString().endsWith("youtube_play.png"))

        // A non-blank receiver is kept; a blank or null one falls back to the named resource, or
        // to the name itself when the resource is missing or the context is null.
        assertEquals("given", "given".defaultsTo(context, "R.string.missing"))
        assertEquals("R.string.missing", " ".defaultsTo(context, "R.string.missing"))
        assertEquals("R.string.missing", null.defaultsTo(null, "R.string.missing"))
        assertTrue(null.defaultsTo(context, "R.drawable.youtube_play").endsWith("youtube_play.png"))
    }

    @Test
    fun parcelsAndJson() {
        val parcel = Parcel.obtain()
        // writeNullable writes a marker, then the value only when it is non-null, so reads must
        // use readNullable in the same order; the trailing int shows that the positions line up.
        parcel.writeNullable("v") { writeString(it) }
        parcel.writeNullable(null as String?) { writeString(it) }
        parcel.writeInt(7)
        // Rewinds the parcel so the reads start from the first value written.
        parcel.setDataPosition(0)
        assertEquals("v", parcel.readNullable { it.readString() })
        assertNull(parcel.readNullable { it.readString() })
        assertEquals(7, parcel.readInt())
        parcel.recycle()

        // asByteArray writes the JSON text as bytes, fromByteArray parses it back, and bytes that
        // are not JSON give null instead of throwing.
        val bytes = Amounts(3.0, 3.5).asByteArray()
        assertEquals("""{"whole":3,"half":3.5}""", String(bytes))
        assertEquals(Amounts(3.0, 3.5), bytes.fromByteArray<Amounts>())
        assertNull("no json".toByteArray().fromByteArray<Amounts>())
        // An empty list gives an empty string rather than [].
        assertEquals("", emptyList<Int>().toJson())
        assertEquals("[1,2]", listOf(1, 2).toJson())
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun densityConversions() {
        assertEquals(15, 30.dp)
        assertEquals(20, 10.px)
    }

    private fun activity(layout: (Activity) -> View): Activity {
        val controller = Robolectric.buildActivity(Activity::class.java)
        // The theme must be set before create so that AppCompat-based widgets such as Snackbar can
        // be inflated in this Activity.
        controller.get().setTheme(AppCompatR.style.Theme_AppCompat)
        return controller.create().get().apply { setContentView(layout(this)) }.also { controller.start().resume().visible() }
    }

    @Test
    fun toasts() {
        toast(context, "plain")
        assertEquals("plain", ShadowToast.getTextOfLatestToast())
        // The View form returns the Toast it shows, with the given gravity and offsets applied.
        val toast = View(context).toast("placed", Toast.LENGTH_SHORT, Gravity.TOP, 1, 2)
        assertEquals("placed", ShadowToast.getTextOfLatestToast())
        assertEquals(Gravity.TOP, toast.gravity)
    }

    @Test
    fun snackInCoordinatorLayout() {
        lateinit var anchor: View
        lateinit var coordinator: CoordinatorLayout
        // One child with id 42 serves both as the view snack is called on and as the snackbar's
        // anchor.
        activity { CoordinatorLayout(it).apply { coordinator = this; addView(View(it).apply { id = 42; anchor = this }) } }

        // Margins go left, top, right, bottom onto the snackbar's layout params, leaving the
        // anchor's own margins untouched.
        val snackbar = anchor.snack("hello", anchorId = 42, margins = intArrayOf(1, 2, 3, 4), backgroundColor = Color.RED)
        // Idling runs the show that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val params = snackbar.view.layoutParams as CoordinatorLayout.LayoutParams
        assertEquals(42, params.anchorId)
        assertEquals(Gravity.CENTER, params.anchorGravity)
        assertEquals(listOf(1, 2, 3, 4), listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))
        assertEquals(0, (anchor.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
        assertTrue(snackbar.isShownOrQueued)
        // With swipes disabled by default, the behavior is found cleared after the pre-draw pass.
        snackbar.view.viewTreeObserver.dispatchOnPreDraw()
        assertNull(params.behavior)

        // Called on the coordinator itself with swipes enabled, the snackbar keeps a behavior
        // after pre-draw.
        val swipeable = coordinator.snack("again", disableSwipes = false)
        shadowOf(Looper.getMainLooper()).idle()
        swipeable.view.viewTreeObserver.dispatchOnPreDraw()
        assertNotNull((swipeable.view.layoutParams as CoordinatorLayout.LayoutParams).behavior)
    }

    @Test
    fun snackInContentFrame() {
        lateinit var child: View
        activity { FrameLayout(it).apply { addView(View(it).apply { child = this }) } }
        // Inside a plain FrameLayout, the snackbar is placed at the bottom with wrap-content
        // height.
        val params = child.snack("hello").view.layoutParams as FrameLayout.LayoutParams
        assertEquals(Gravity.BOTTOM, params.gravity)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height)
    }

    @Test
    fun viewHelpers() {
        val root = LinearLayout(context).apply { id = 1 }
        val first = TextView(context).apply { id = 2 }
        val group = FrameLayout(context).apply { id = 3 }
        val inner = View(context).apply { id = 4 }
        root.addView(first)
        root.addView(group.apply { addView(inner) })

        // The search walks up through the parents, so it finds a sibling of an ancestor and the
        // view itself; an unknown id gives null, even from a view inside an Activity's window.
        assertSame(first, inner.searchForView(2))
        assertSame(inner, inner.searchForView(4))
        assertNull(inner.searchForView(99))
        lateinit var attached: View
        activity { View(it).also { view -> attached = view } }
        assertNull(attached.searchForView(99))
        // Unlike a plain child search, the receiver's own id is checked too.
        assertSame(group, root.findOptionalIncSelf<View>(3))
        assertSame(root, root.findOptionalIncSelf<View>(1))
        assertNull(root.findOptionalIncSelf<View>(99))
        assertSame(first, root.findFirstOfType(TextView::class.java))
        // Only direct children are listed, so inner is missing, and a view that is not a group
        // gives an empty list.
        assertEquals(listOf(first, group), root.children())
        assertTrue(inner.children().isEmpty())
        val visited = mutableListOf<View>()
        root.forEachChild { visited.add(it) }
        assertEquals(listOf(first, group), visited)

        // false hides with GONE by default; the second argument picks a different hidden state.
        inner.visibility(false)
        assertEquals(View.GONE, inner.visibility)
        inner.visibility(false, View.INVISIBLE)
        assertEquals(View.INVISIBLE, inner.visibility)
        inner.visibility(true)
        assertEquals(View.VISIBLE, inner.visibility)

        // Without attaching, the inflated view has no parent; with true it is added to group,
        // which then holds inner plus the new view.
        val inflated = group.inflate(android.R.layout.simple_list_item_1)
        assertTrue(inflated is TextView && inflated.parent == null)
        group.inflate(android.R.layout.simple_list_item_1, true)
        assertEquals(2, group.childCount)
    }

    @Test
    fun keyboardOrientationTypeface() {
        lateinit var field: View
        val activity = activity { TextView(it).apply { field = this } }
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is shown first so that hiding it has a visible effect; hideKeyboard works
        // with a null argument.
        imm.showSoftInput(field, 0)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        activity.hideKeyboard(null)
        assertFalse(shadowOf(imm).isSoftInputVisible)

        assertTrue(context.isPortraitMode())
        // Adding the land qualifier changes the configuration, so the application is fetched again
        // to read it; a null context does not count as portrait.
        RuntimeEnvironment.setQualifiers("+land")
        assertFalse(RuntimeEnvironment.getApplication().isPortraitMode())
        assertFalse(null.isPortraitMode())

        // A font file that does not exist falls back to Typeface.DEFAULT.
        assertSame(Typeface.DEFAULT, context.getTypeface("missing.ttf"))
    }

    @Test
    fun runMainRunsOnTheMainThread() {
        val threads = mutableListOf<Thread>()
        "x".runMain { threads.add(Thread.currentThread()) }
        assertEquals(listOf(Looper.getMainLooper().thread), threads)

        // From another thread the block is posted: join waits for that thread, then idling runs
        // the block on the main thread.
        thread { "y".runMain { threads.add(Thread.currentThread()) } }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Looper.getMainLooper().thread, Looper.getMainLooper().thread), threads)
    }
}
