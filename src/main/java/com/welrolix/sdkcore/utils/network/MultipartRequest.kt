/*
 * Uploads one byte array as a single multipart/form-data file part over an HttpURLConnection. Part
 * headers go through a UTF-8 PrintWriter, while the raw bytes go straight to the connection stream
 * in fixed-size chunks, with percent progress reported along the way. A companion hook can answer
 * the request instead of the real connection.
 */
package com.welrolix.sdkcore.utils.network

import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import kotlin.math.min

class MultipartRequest(url: String): HttpRequest(null, url) {

    var fileParam: String? = null
    var progressBlock:((Int)-> Unit)? = null

    // overrideConnect takes precedence when set and returns a response
    override var connect: () -> Response<out ByteArray> = {

            overrideConnect?.invoke(this) ?: super.connect.invoke()
        }

    override fun HttpURLConnection.write(body: ByteArray?) {
        if (body == null) return

        // Fifteen dashes followed by the current time in hex; a millisecond value of 255 would add
        // "ff".
        val boundary = "-".repeat(15) + System.currentTimeMillis().toString(16)

        apply {

            setRequestProperty("Connection", "Keep-Alive")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            doInput = true
            doOutput = true
            useCaches = false
            connectTimeout = 30000
        }

        val directOutput = outputStream
        val bodyWriter = PrintWriter(OutputStreamWriter(directOutput, "UTF-8"), true)

        // A blank line goes before the first boundary line.
        bodyWriter.append(CRLF)

        // The form field is always named "file"; the filename comes from fileParam.
        addFileData("file", fileParam?:"", body, bodyWriter, directOutput, boundary)
        addCloseDelimiter(bodyWriter, boundary)
    }

    private fun addFileData(paramName: String, filename: String, byteStream: ByteArray,
                            body: PrintWriter, directOutput: OutputStream, boundary: String) {

        body.append("--").append(boundary).append(CRLF)

        val headerField = "Content-Disposition: form-data; name=\"$paramName\"; filename=\"$filename\""
        body.apply {
            append(headerField).append(CRLF)
            append("Content-Type: image/png").append(CRLF)
            append("Content-Transfer-Encoding: binary").append(CRLF)
            append(CRLF)

            // The PrintWriter buffers, so it must be flushed here or the headers could land after
            // the raw bytes written directly below.
            flush()
        }

        // writes the bytes in chunks, reporting the upload percentage after each chunk
        byteStream.run {

            var written = 0
            val max = size
            var percent:Int? = null

            progressBlock?.invoke(written)

            while (written < max) {

                // For 300000 bytes the chunks are 131072, 131072 and 37856, giving progress 43, 87
                // and 100.
                val bufferSize = min(UploadChunkSize, max - written)

                directOutput.write(this, written, bufferSize)
                written += bufferSize

                percent = 100 * written / max
                percent.takeIf { it > 0 }?.let { progressBlock?.invoke(it) }
            }

            // An empty body skips the loop, so percent stays null and 100 is still reported after
            // the initial 0.
            if (percent?: 0 < 100) {
                progressBlock?.invoke(100)
            }

            directOutput.flush()

            // Ends the part before the closing delimiter.
            body.append(CRLF)
            body.flush()
        }
    }

   private fun addCloseDelimiter(body: PrintWriter, boundary: String) {
        body.append("--").append(boundary).append("--").append(CRLF)
        body.flush()
    }

    override fun toString() = super.toString() + ", fileParam:" + fileParam

    companion object {
        const val CRLF = "\r\n"
        const val UploadChunkSize = 131072

        /**
         * If this returns null, connect falls back to the normal network call.
         */
        var overrideConnect:((MultipartRequest)-> Response<ByteArray>?)? = null
    }
}
