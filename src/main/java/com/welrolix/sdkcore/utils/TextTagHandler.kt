/*
 * Converts HTML strings into styled Android Spanned text, with optional images. getSpannedHtml
 * renames several tags and attributes to custom names so that Html.fromHtml hands them to a new
 * TextTagHandler, whose handleTag adds bold, italic, underline, heading sizes, list prefixes,
 * paragraph breaks, links and inline style spans. An opening span or link tag leaves a zero-length
 * marker span that carries an attribute value read from the parser by reflection. The matching
 * close finds the latest marker, styles the text written since, and removes the marker.
 * ImageGetter returns level-list drawables that show a placeholder until a cached or fetched
 * bitmap takes level 1, then posts a notification that the image loaded.
 */
package com.welrolix.sdkcore.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.util.Log

import com.welrolix.sdkcore.utils.data.DataManager
import com.welrolix.sdkcore.utils.network.HttpRequest
import com.welrolix.sdkcore.utils.network.OnDataResponse
import com.welrolix.sdkcore.utils.network.Response

import java.lang.ref.WeakReference

import org.xml.sax.XMLReader

/**
 * Html calls handleTag for the opening and the closing of each tag it does not handle itself, and
 * the renamed tags are among these.
 */
internal class TextTagHandler : Html.TagHandler {

    companion object {
        const val HTML_TAG_UNORDERED_LIST = "ul"
        const val HTML_TAG_ORDERED_LIST = "ol"
        /**
         * These custom names exist only because getSpannedHtml rewrites a, li, p and span into
         * them before parsing.
         */
        const val HTML_TAG_LINK = "nna"
        const val HTML_TAG_LIST_ITEM = "nli"
        const val HTML_TAG_PARAGRAPH = "nnp"
        const val HTML_TAG_STRONG = "strong"
        const val HTML_TAG_UNDERLINE = "u"
        const val HTML_TAG_ITALIC = "em"
        const val HTML_TAG_HEADER = "h"
        const val HTML_TAG_SPAN = "nspan"
        const val HTML_TAG_SPAN_FONT_SIZE = "font-size"
        const val HTML_TAG_SPAN_FONT_COLOR = "color"
        const val HTML_TAG_SPAN_BACKGROUND_COLOR = "background-color"

        /**
         * These are the renamed attribute names, looked up by getAttribute while their element is
         * being opened.
         */
        const val NSTYLE_DATA = "nstyle"
        const val NHref_DATA = "nhref"

        /**
         * Only the px suffix produces a size span in handleFontSize.
         */
        const val FONT_FORMAT_PX = "px"
        const val FONT_FORMAT_PT = "pt"

        // Reads an attribute of the element currently parsed, via the parser's internal fields
        private fun getAttribute(attributeType: String, xmlReader: XMLReader): String? {

            // Any reflection failure, such as a missing field, is logged and gives null, the same
            // result as an attribute that is absent.
            try {
                val el = xmlReader.javaClass.getDeclaredField("theNewElement")
                el.isAccessible = true
                val theNewElement = el.get(xmlReader)
                val at = theNewElement.javaClass.getDeclaredField("theAtts")
                at.isAccessible = true
                val theAtts = at.get(theNewElement)
                val data = theAtts.javaClass.getDeclaredField("data")
                data.isAccessible = true
                // Each attribute fills five consecutive array slots. Slot 1 is compared with the
                // name and slot 4 is returned as the value, so attribute i sits at slots i*5 to
                // i*5+4.
                val dataStringArray = data.get(theAtts) as Array<String>
                val length = theAtts.javaClass.getDeclaredField("length")
                length.isAccessible = true
                val lengthNum = length.get(theAtts) as Int
                var result: String? = null
                // The first attribute with a matching name wins; with no match the result stays
                // null.
                for (i in 0 until lengthNum) {
                    if (attributeType == dataStringArray[i * 5 + 1]) {
                        result = dataStringArray[i * 5 + 4]
                        break
                    }
                }
                return result
            } catch (e: Exception) {
                Log.d("attrError", e.message)
            }
            return null
        }

        /**
         * Markers are set with SPAN_INCLUSIVE_EXCLUSIVE, which has the same value as
         * SPAN_MARK_MARK, so they match here. The last such span in the order getSpans returns is
         * taken as the innermost open tag.
         */
        private fun <T> getLastSpan(text: Editable, type: Class<T>): T? {
            return text.getSpans(0, text.length, type).run {
                when {
                    isEmpty() -> null
                    else -> this.reversed().find { span ->
                        text.getSpanFlags(span) == Spanned.SPAN_MARK_MARK
                    }
                }
            }
        }

        /**
         * A new ImageGetter is built for each call, holding the context and placeholder it will
         * use for images in this text.
         */
        fun getSpannedHtmlWithImages(
            text: String,
            context: Context?,
            imagePlaceHolder: Drawable? = null
        ): Spanned? {
            return getSpannedHtml(text, ImageGetter(context, imagePlaceHolder))
        }

        /**
         * Returns null whenever any step throws, including exceptions raised inside the tag
         * handler during parsing.
         */
        fun getSpannedHtml(text: String, imageGetter: ImageGetter? = null): Spanned? {
            try {

                var html = text

                // Html would handle p, li, span and a on its own, so they are renamed to pass them
                // to handleTag instead. "li>" covers both ends, so "<li>" becomes "<nli>" and
                // "</li>" becomes "</nli>".
                html = "<p>".toRegex().replace(html, "<nnp>")
                html = "</p>".toRegex().replace(html, "</nnp>")
                html = "li>".toRegex().replace(html, "nli>")
                html = "<span".toRegex().replace(html, "<nspan")
                html = "</span>".toRegex().replace(html, "</nspan>")
                // Only this exact text is rewritten, so `<a href="x">` becomes `<nna nhref="x">`
                // and getAttribute can find the link under nhref.
                html = "<a href".toRegex().replace(html, "<nna nhref")
                html = "</a>".toRegex().replace(html, "</nna>")
                // Each "style" attribute inside a tag is renamed, so it arrives as "nstyle"; text and
                // addresses keep the word. Any exception makes the whole call return null.
                html = "(<[^>]*?\\s)style(?=\\s*=)".toRegex().replace(html, "$1nstyle")

                // From API N the compact mode with CSS colour names is used; older versions take
                // the legacy overload. Each call gets a new handler, so list state never carries
                // over between parses.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    Html.fromHtml(
                        html,
                        Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_OPTION_USE_CSS_COLORS,
                        imageGetter,
                        TextTagHandler()
                    )
                else Html.fromHtml(html, imageGetter, TextTagHandler())


            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * These fields hold list state across handleTag calls within one parse: whether an ordered
     * list is open, and the next number to print.
     */
    private var inList = false
    private var inOrderedList = false
    private var counter = 1

    override fun handleTag(
        opening: Boolean,
        tag: String,
        output: Editable,
        xmlReader: XMLReader
    ) {
        // Taken before this call appends anything, so nothing is written at the very start of the
        // output and no leading newline appears.
        val hasChars = !output.isBlank()

        when (tag) {
            // The tag name string itself is used as the span object whose start and end are looked
            // up.
            HTML_TAG_STRONG -> {
                output.setSpan(
                    StyleSpan(Typeface.BOLD),
                    output.getSpanStart(tag),
                    output.getSpanEnd(tag),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            HTML_TAG_UNDERLINE -> {
                output.setSpan(
                    UnderlineSpan(),
                    output.getSpanStart(tag),
                    output.getSpanEnd(tag),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            HTML_TAG_ITALIC -> {
                output.setSpan(
                    StyleSpan(Typeface.ITALIC),
                    output.getSpanStart(tag),
                    output.getSpanEnd(tag),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            "h1", "h2", "h3", "h4", "h5", "h6" -> {
                // h1 alone is inclusive at both ends; the other headings use the same
                // inclusive-exclusive flag as the rest of the handler.
                val flag = if (tag == "h1") Spannable.SPAN_INCLUSIVE_INCLUSIVE else {
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                }

                // The size factor comes from getProportionForTag. For example, h2 scales its text
                // by 1.5.
                output.setSpan(
                    RelativeSizeSpan(getProportionForTag(tag)),
                    output.getSpanStart(tag), output.getSpanEnd(tag), flag
                )
                // Bold runs from the tag's span start up to the current end of the output, not to
                // the tag's span end.
                output.setSpan(
                    StyleSpan(Typeface.BOLD), output.getSpanStart(tag),
                    output.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )

            }

            // On close the counter goes back to 1, so the next ordered list also starts at "1. ".
            HTML_TAG_ORDERED_LIST -> {
                inOrderedList = opening
                if (hasChars) output.append("\n")
                if (!opening) counter = 1
            }
            // The newline before an unordered list is added only below API N.
            HTML_TAG_UNORDERED_LIST -> {
                inList = opening
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if (hasChars) output.append('\n')
                }
            }
            // Each item starts on a new line, indented by two tabs. An ordered item then gets its
            // number and a following item gets the next one, so three items read "1. ", "2. ", "3.
            // ". Other items get a U+2022 bullet and a space.
            HTML_TAG_LIST_ITEM -> {

                if (opening) {
                    if (hasChars) output.append("\n")
                    output.append("\t\t")
                    if (inOrderedList) output.append("${counter++}. ")
                    else {
                        output.append(String(Character.toChars(0x2022))).append(" ")
                    }
                }
            }
            // A paragraph adds only a line break before itself, and only when the output already
            // has text; nothing is done on close.
            HTML_TAG_PARAGRAPH -> {
                if (opening) {
                    if (hasChars) output.append('\n')
                }
            }
            HTML_TAG_SPAN -> {
                parseStyle(opening, xmlReader, output)
            }
            // The opening tag leaves a zero-length NHref marker holding the nhref value, which may
            // be null.
            HTML_TAG_LINK -> {
                if (opening) {
                    val hRef = getAttribute(NHref_DATA, xmlReader)

                    output.setSpan(NHref(hRef), output.length, output.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                } else {
                    // On close, the latest marker gives the link start, and the URLSpan covers
                    // everything appended since.
                    val hRef = getLastSpan(output, NHref::class.java)
                    hRef?.let {
                        val start = output.getSpanStart(hRef)
                        val stop = output.length

                        val value = it.data?.replace(" ", "")?.replace("/embed/", "/watch?v=")
                        output.setSpan(URLSpan(value), start, stop, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    // The marker is removed whether or not one was found, so it does not stay in
                    // the final text.
                    output.removeSpan(hRef)
                }
                // Links also go through parseStyle, so a style attribute on a link is applied like
                // one on a span.
                parseStyle(opening, xmlReader, output)
            }
        }
    }

    /**
     * Opening leaves an NStyle marker at the current end. Closing finds the latest one and applies
     * size and colour spans from its start to the current end of the output.
     */
    private fun parseStyle(
        opening: Boolean,
        xmlReader: XMLReader,
        output: Editable
    ) {
        // A zero-length NStyle marker holds the raw style text, null when there is none, until the
        // matching close.
        if (opening) {
            output.setSpan(
                NStyle(getAttribute(NSTYLE_DATA, xmlReader)),
                output.length, output.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } else {
            val style = getLastSpan(output, NStyle::class.java)
            // Spaces are stripped first, so "font-size: 14px; color: red" becomes
            // "font-size:14px;color:red". A null style skips both handlers, but the marker is
            // still removed.
            val styleData = style?.data?.replace(" ", "")

            styleData?.let {

                val start = output.getSpanStart(style)
                val stop = output.length

                if (styleData.contains(HTML_TAG_SPAN_FONT_SIZE)) {
                    handleFontSize(styleData, output, start, stop)
                }

                // Every declaration containing "color" is applied in turn, which includes
                // background-color, so one span can get both a text colour and a background
                // colour.
                if (styleData.contains(HTML_TAG_SPAN_FONT_COLOR))
                    styleData.split(";").filter { it.contains(HTML_TAG_SPAN_FONT_COLOR) }
                        .forEach { handleFontColor(it, output, start, stop) }
            }
            output.removeSpan(style)
        }
    }

    /**
     * A colour that Color.parseColor rejects throws, is printed, and leaves the text without a
     * colour span.
     */
    private fun handleFontColor(
        styleData: String,
        output: Editable,
        start: Int,
        stop: Int
    ) {
        try {
            // Takes one declaration; the value follows its last ':'. For example, "color:#ff0000"
            // gives "#ff0000".
            val startOfColorHex = styleData.lastIndexOf(':') + 1
            // Input pieces come from split(";"), so they usually contain no ';' and the value runs
            // to the end of the string.
            val endOfColorHex = styleData.lastIndexOf(';').run {
                if (this > -1) this else styleData.length
            }

            val color = Color.parseColor(styleData.substring(startOfColorHex, endOfColorHex))
            val fontColor: CharacterStyle = when {
                // A declaration naming background-color gives a background span; any other gives a
                // text colour span.
                styleData.contains(HTML_TAG_SPAN_BACKGROUND_COLOR) ->
                    BackgroundColorSpan(color)
                else -> ForegroundColorSpan(color)
            }

            output.setSpan(
                fontColor, start, stop, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Uses the last font-size declaration and applies it only when its unit is px; any other unit
     * adds no span.
     */
    private fun handleFontSize(
        styleData: String,
        output: Editable,
        start: Int,
        stop: Int
    ) {
        // Dropping every leading non-digit removes the property name. For example,
        // "font-size:14.5px" becomes "14.5px".
        val fontStr = styleData.split(";").lastOrNull {
            it.contains(HTML_TAG_SPAN_FONT_SIZE)
        }?.trimStart { !it.isDigit() }
        // For "14.5px" the last digit is at index 3, so the number is "14.5" and the unit is "px".
        // Without any digit the value is -1 and nothing is applied.
        val lastDigit = fontStr?.indexOfLast { it.isDigit() } ?: -1

        fontStr?.run {
            if (lastDigit > -1) {
                // The size is truncated to a whole number, so 14.5 becomes 14. A number that
                // toFloat cannot parse throws out of this method.
                val fontSizeInt = substring(0, lastDigit + 1).toFloat().toInt()
                val fontSizeForm = substring(lastDigit + 1)

                // only pixel sizes are applied
                val fontSizePx: Int = when (fontSizeForm) {
                    FONT_FORMAT_PX -> fontSizeInt
                    else -> 0
                }

                if (fontSizePx > 0) {
                    // The true argument makes AbsoluteSizeSpan read the size in
                    // density-independent pixels.
                    output.setSpan(
                        AbsoluteSizeSpan(fontSizePx, true),
                        start,
                        stop,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
    }

    /**
     * These are RelativeSizeSpan factors for each heading level; any other tag gets 1.
     */
    private fun getProportionForTag(tag: String?): Float =
        when (tag) {
            "h1" -> 1.0f
            "h2" -> 1.5f
            "h3" -> 1.17f
            "h4" -> 1f
            "h5" -> 0.38f
            "h6" -> 0.67f
            else -> 1f
        }

    /**
     * Implementation of [Html.ImageGetter] to handle the process of requesting and updating [Drawable]
     * elements by [Html] process of parsing.
     */
    internal class ImageGetter(context: Context? = null, placeHolder: Drawable? = null) : Html.ImageGetter {

        /**
         * The context is held only weakly, so the loaded-image notification is skipped once it has
         * been released.
         */
        private var imagePlaceHolder: Drawable? = placeHolder
        private var context: WeakReference<Context>? = context?.weakRef()

        /**
         * The same LevelListDrawable is returned at once and filled in later. Level 0 holds the
         * placeholder and level 1 holds the image.
         */
        override fun getDrawable(source: String?): Drawable {
            val unSpannedImageTag = LevelListDrawable()

            // An image that DataManager already holds for this source is applied at once, and no
            // placeholder or fetch is used.
            source?.run {
                DataManager.getInstance().getImageById(this)?.let {
                    handleBitmapLoad(source, it, unSpannedImageTag)
                    return unSpannedImageTag
                }
            }

            // The placeholder bounds come from its intrinsic size. Without a placeholder, the
            // drawable has no level 0 until the image arrives.
            imagePlaceHolder?.let {
                unSpannedImageTag.addLevel(0, 0, it)
                unSpannedImageTag.setBounds(
                    0, 0,
                    it.intrinsicWidth,
                    it.intrinsicHeight
                )
            }

            // The source serves as both the URL and the request id, which lets the response be
            // matched to it.
            source?.let {
                DataManager.getInstance().fetchData(HttpRequest(source, source, null, true),
                    object : OnDataResponse.Defaults<Bitmap>() {
                        override fun onResponse(response: Response<Bitmap>) {
                            // Responses for other ids, or without data, are ignored.
                            if (response.requestId() == source && response.data != null) {
                                handleBitmapLoad(source, response.data!!, unSpannedImageTag)

                                // The notification carries the source, so listeners can tell which
                                // image finished loading.
                                context?.get()?.let {
                                    NotificationBus.notify(
                                        it,
                                        ImageLoadedAction,
                                        mapOf("source" to source)
                                    )
                                }
                            }
                        }

                        // A failed fetch is only logged, and the drawable keeps the placeholder,
                        // if there is one.
                        override fun onError(error: NRError) {
                            Log.d("TextTagHandler", "htmlParsError: image fetch error")
                        }
                    })
            }

            return unSpannedImageTag
        }

        private fun handleBitmapLoad(
            source: String,
            data: Bitmap,
            unSpannedImageTag: LevelListDrawable
        ) {

            val uri = Uri.parse(source)
            // For a YouTube host, the overlay drawable is drawn over the bitmap by bitmapOverlay.
            // If that gives null, the plain bitmap is used.
            val bitmap = when (isVideoThumbnail(uri)) {
                true -> getVideoOverlayDrawable(uri).let {
                    bitmapOverlay(data, it) ?: data // fallback to current data if failed to prepare one
                }
                else -> data
            }

            val bitmapImage = BitmapDrawable(null, bitmap)

            // The image goes in at level 1 and is then selected, replacing the placeholder. The
            // bounds follow the source bitmap's size, not the overlaid bitmap's size.
            unSpannedImageTag.addLevel(1, 1, bitmapImage)
            unSpannedImageTag.setBounds(0, 0, data.width, data.height)
            unSpannedImageTag.setLevel(1)
        }

        /**
         * An overlay drawable is looked up only for hosts containing "youtube"; all other hosts
         * get null.
         */
        private fun getVideoOverlayDrawable(uri: Uri): Drawable? =
            when {
                uri.host.contains("youtube") ->
                    context?.get()?.getDrawableResource("R.drawable.youtube_play")
                else -> null
            }

        private fun isVideoThumbnail(uri: Uri): Boolean = uri.host.contains("youtube")
    }
}
