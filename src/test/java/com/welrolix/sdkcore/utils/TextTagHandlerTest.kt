/*
 * Tests TextTagHandler's HTML-to-Spanned conversion: tags become style spans, inline style
 * attributes become size and colour spans, links become URLSpans, and img tags become ImageSpans
 * whose LevelListDrawable starts on a placeholder. Images come from a local server that counts
 * requests and always answers with the same blue PNG; when a load finishes, the drawable moves to
 * level 1 and an ImageLoaded broadcast carries the source. The spans helper pairs each span with
 * the character range it covers, so the assertions compare exact positions.
 */
package com.welrolix.sdkcore.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LevelListDrawable
import android.graphics.drawable.ShapeDrawable
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import com.welrolix.sdkcore.awaitMain
import com.welrolix.sdkcore.fetch
import com.welrolix.sdkcore.localServer
import com.welrolix.sdkcore.reply
import com.welrolix.sdkcore.url
import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.HttpRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class TextTagHandlerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Atomic because the server increments it from its own handler thread while the test reads it.
     */
    private val hits = AtomicInteger()
    /**
     * A 300 by 200 PNG, encoded once per test instance and served for every request.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    private val server = localServer { hits.incrementAndGet(); it.reply(200, png) }
    /**
     * An explicit intrinsic size gives the placeholder real dimensions to lay out.
     */
    private val placeHolder = ShapeDrawable().apply { intrinsicWidth = 10; intrinsicHeight = 10 }

    @After
    fun stop() = server.stop(0)

    /**
     * until makes each range end-exclusive, matching getSpanEnd.
     */
    private inline fun <reified T> Spanned.spans(): List<Pair<T, IntRange>> =
        getSpans(0, length, T::class.java).map { it to (getSpanStart(it) until getSpanEnd(it)) }

    @Test
    fun rendersTagsIntoSpans() {
        val text = TextTagHandler.getSpannedHtml("<strong>b</strong> <u>u</u> <em>i</em>")!!
        assertEquals("b u i", text.toString())
        // In b u i, range 0 until 1 covers b and 4 until 5 covers i.
        assertEquals(listOf(Typeface.BOLD to (0 until 1), Typeface.ITALIC to (4 until 5)), text.spans<StyleSpan>().map { it.first.style to it.second })
        assertEquals(2 until 3, text.spans<UnderlineSpan>().single().second)

        val headers = TextTagHandler.getSpannedHtml("<h1>one</h1><h6>six</h6>")!!
        // Each header level gets exactly one StyleSpan.
        assertEquals(2, headers.spans<StyleSpan>().size)

        // Items are indented with two tabs; each ordered list restarts at 1 and unordered items
        // get a bullet, and the newlines between lists are part of the expected text.
        assertEquals("\t\t1. a\n\t\t2. b\n\n\n\t\t1. c\n\n\t\t\u2022 d\n",
            TextTagHandler.getSpannedHtml("<ol><li>a</li><li>b</li></ol><ol><li>c</li></ol><ul><li>d</li></ul>").toString())
        // Paragraphs are separated by a single newline, with none trailing.
        assertEquals("first\nsecond", TextTagHandler.getSpannedHtml("<p>first</p><p>second</p>").toString())
    }

    @Test
    fun stylesAndLinks() {
        val styled = TextTagHandler.getSpannedHtml(
            "x<span style=\"font-size:14px; color:#ff0000\">red</span> <span style=\"background-color:#00ff00\">bg</span>" +
                "<span style=\"font-size:2pt\">pt</span>")!!
        // A px font size becomes an AbsoluteSizeSpan over red (1 until 4); the pt size produces no
        // span at all.
        assertEquals(listOf(14 to (1 until 4)), styled.spans<AbsoluteSizeSpan>().map { it.first.size to it.second })
        assertEquals(listOf(Color.RED to (1 until 4)), styled.spans<ForegroundColorSpan>().map { it.first.foregroundColor to it.second })
        assertEquals(listOf(Color.GREEN to (5 until 7)), styled.spans<BackgroundColorSpan>().map { it.first.backgroundColor to it.second })

        val links = TextTagHandler.getSpannedHtml(
            "x<a href=\"https://www.youtube.com/embed/abc\">video</a> <a href=\"http://x.com/p\" style=\"color:#0000ff\">blue</a>")!!
        // An embed link is rewritten into a watch link carrying the video id, other hrefs are kept
        // as given, and the spans are sorted by start position before comparing.
        assertEquals(listOf("https://www.youtube.com/watch?v=abc" to (1 until 6), "http://x.com/p" to (7 until 11)),
            links.spans<URLSpan>().map { it.first.url to it.second }.sortedBy { it.second.first })
        // A style attribute on an anchor colours only the link text.
        assertEquals(7 until 11, links.spans<ForegroundColorSpan>().single().second)
    }

    @Test
    fun stylesSurviveOtherDeclarationsAndNesting() {
        // The word style in the text and in the href must not be taken for a style attribute, and
        // the href must stay intact.
        val words = TextTagHandler.getSpannedHtml("<p>lifestyle <a href=\"http://x.com/style\">styles</a></p>")!!
        assertEquals("lifestyle styles", words.toString())
        assertEquals("http://x.com/style", words.spans<URLSpan>().single().first.url)

        // Nested tags inside a styled span do not cut its range: abcd (1 until 5) keeps both red
        // and the size, 14.5px loses its fraction to become 14, and the second span applies both
        // its background and its colour to e.
        val styled = TextTagHandler.getSpannedHtml(
            "x<span style=\"color:#ff0000;font-size:14.5px\">a<span>b</span><a href=\"http://y.com\">c</a>d</span>" +
                " <span style=\"background-color:#00ff00;color:#0000ff\">e</span>")!!
        assertEquals("xabcd e", styled.toString())
        assertEquals(listOf(14 to (1 until 5)), styled.spans<AbsoluteSizeSpan>().map { it.first.size to it.second })
        assertEquals(listOf(Color.RED to (1 until 5), Color.BLUE to (6 until 7)),
            styled.spans<ForegroundColorSpan>().map { it.first.foregroundColor to it.second })
        assertEquals(listOf(Color.GREEN to (6 until 7)), styled.spans<BackgroundColorSpan>().map { it.first.backgroundColor to it.second })
    }

    /**
     * Parses one img tag and returns the drawable of its single ImageSpan.
     */
    private fun image(source: String) = TextTagHandler.getSpannedHtmlWithImages("<img src=\"$source\">", context, placeHolder)!!
        .spans<ImageSpan>().single().first.drawable as LevelListDrawable

    @Test
    fun imagesReplacePlaceholderAndAnnounceTheSource() {
        val source = server.url + "/picture.png"
        val loaded = mutableListOf<String?>()
        val id = NotificationBus.register(arrayOf("welrolix.action.ImageLoaded"), context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { loaded.add(intent.getStringExtra("source")) }
        })
        val drawable = image(source)
        // Right after parsing, the image has not arrived, so the drawable still shows the
        // placeholder itself.
        assertSame(placeHolder, drawable.current)

        awaitMain { loaded.isNotEmpty() }
        assertEquals(listOf(source), loaded)
        // Level 1 selects the loaded bitmap, and the drawable's bounds are resized to that
        // bitmap's size.
        assertEquals(1, drawable.level)
        val bitmap = (drawable.current as BitmapDrawable).bitmap
        assertEquals(android.graphics.Rect(0, 0, bitmap.width, bitmap.height), drawable.bounds)

        // cached: shown at once, no second request
        assertEquals(1, image(source).level)
        assertEquals(1, hits.get())
        NotificationBus.unregister(context, id)
    }

    @Test
    fun youtubeThumbnailsGetThePlayOverlay() {
        val source = "https://img.youtube.com/vi/abc/0.jpg"
        // The image is downloaded from the local server but stored under the thumbnail source
        // string, which getImageById(source) reads back below.
        fetch<Bitmap>(HttpRequest(source, server.url + "/thumb.png", null, true), Bitmap::class.java)

        // Because the source is a thumbnail address, the displayed bitmap is a new one with an
        // overlay drawn in its centre.
        val bitmap = (image(source).current as BitmapDrawable).bitmap
        val thumbnail = DataManager.getInstance().getImageById(source)!!
        // a new bitmap of the thumbnail's size with the play overlay centred on it
        assertNotSame(thumbnail, bitmap)
        assertEquals(thumbnail.width to thumbnail.height, bitmap.width to bitmap.height)
        // The centre pixel must hold the overlay's fixed colour instead of the blue of the served
        // PNG.
        assertEquals(0xFFE62117.toInt(), bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
    }

    @Test
    fun failedFetchKeepsThePlaceholder() {
        // Binding port 0 and closing the socket yields a port with nothing listening, so the fetch
        // fails.
        val source = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/gone.png"
        val drawable = image(source)
        // Something is cached for the source even when the load fails; after that the drawable
        // must stay at level 0 showing the placeholder.
        awaitMain { DataManager.getInstance().getCached(source) != null }
        assertEquals(0, drawable.level)
        assertSame(placeHolder, drawable.current)
    }
}
