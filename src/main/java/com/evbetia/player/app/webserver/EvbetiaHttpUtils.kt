package com.evbetia.player.app.webserver

import com.evbetia.player.app.conf.AppContext
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.charset.StandardCharsets

object EvbetiaHttpUtils {

    private const val TAG = "EvbetiaHttpUtils"
    private const val BUFFER_SIZE = 8192 // 8KB is a standard buffer size

    /**
     * Internal helper that reads the bytes already available from [InputStream], stopping at EOF.
     */
    private fun readAllBytesCompat(input: InputStream): ByteArray {
        val buffer = ByteArrayOutputStream()
        val data = ByteArray(BUFFER_SIZE)
        var nRead = 0
        while (input.available() > 0 && input.read(data).also { nRead = it } != -1) {
            buffer.write(data, 0, nRead)
        }
        return buffer.toByteArray()
    }

    /**
     * Extract the body bytes from an incoming [NanoHTTPD.IHTTPSession].
     *
     * The body is first parsed via [NanoHTTPD.IHTTPSession.parseBody]; the resulting map is checked for:
     * - a string body under key "postData";
     * - a temporary file path under key "content".
     *
     * If neither yields a body, this function falls back to reading the raw input stream.
     */
    @JvmStatic
    fun extractBodyBytes(session: IHTTPSession): ByteArray {
        val files = HashMap<String, String>()

        // First, try to let NanoHTTPD parse the body. This may fill `files` and/or put a temp file path
        // under key "content" depending on the scheme.
        var body: ByteArray = ByteArray(0)

        // A parse failure is only logged. Whatever `files` holds by then is still checked below,
        // and the raw stream is the fallback.
        val parsed = runCatching {
            session.parseBody(files)
        }.onFailure {
            // Body parsing may fail for malformed/unsupported content; we'll attempt raw stream read below.
            AppContext.logger().warn(TAG, "parseBody failed, will attempt raw stream read", it)
        }.isSuccess

        // If the map contains a synthetic entry "postData", use it directly (string body)
        files["postData"]?.let { postData ->
            return postData.toByteArray(StandardCharsets.UTF_8)
        }

        // If the map contains a file path under key "content" (non-multipart case), read bytes from there
        files["content"]?.let { filePath ->
            runCatching {
                val file = File(filePath)
                // This `return` exits extractBodyBytes because runCatching is inline. A read error
                // is caught and falls through to the raw stream.
                return file.readBytes()
            }.onFailure {
                AppContext.logger().warn(TAG, "Failed reading temp content file: $filePath", it)
            }
        }

        // Last resort, only when parseBody failed: read raw input stream according to Content-Length
        // (or the bytes already available).
        if (!parsed) runCatching {
            // A missing, non-numeric or out-of-range header counts as 0, which switches to reading
            // only the bytes already available.
            val contentLen = session.headers.getOrDefault("content-length", "0").toIntOrNull() ?: 0
            if (contentLen > 0) {
                val buf = ByteArrayOutputStream()
                val data = ByteArray(BUFFER_SIZE)
                var total = 0
                while (total < contentLen) {
                    // Each read is capped at the bytes still owed, so it never reads past
                    // Content-Length. For example, 10000 bytes are read as 8192 and then up to
                    // 1808.
                    val read = session.inputStream.read(data, 0, minOf(BUFFER_SIZE, contentLen - total))
                    // An early EOF keeps the shorter body instead of failing.
                    if (read == -1) break
                    buf.write(data, 0, read)
                    total += read
                }
                body = buf.toByteArray()
            } else {
                // If no content-length, read only the bytes already available.
                body = try {
                    readAllBytesCompat(session.inputStream)
                } catch (e: Throwable) {
                    // Errors here give an empty body without logging.
                    ByteArray(0)
                }
            }
        }.onFailure {
            AppContext.logger().warn(TAG, "Failed extracting body bytes", it)
        }

        // This is empty when every source failed, no body was sent, or parseBody consumed it as parameters.
        return body
    }

}
