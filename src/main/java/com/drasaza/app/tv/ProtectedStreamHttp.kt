/*
 * Handles HTTP for streams that need request headers. headers turns header data from a map or JSON
 * into a string map. needsDiscovery and discoverMimeType find the MIME type of protected urls
 * whose path names no container, and client and dataSourceFactory build OkHttp-backed media3 data
 * sources. Each open first passes through withAuthHeaders, which moves url credentials into a
 * Basic Authorization header. VodHttpDataSource decides on each open between a plain source and a
 * protected one, picking the protected one when the request carries headers or user info.
 */
package com.drasaza.app.tv

import android.net.Uri
import android.util.Base64
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * HTTP for streams that need request headers (protected VOD): the header maps sources carry, a
 * MIME probe for urls that don't show their container, and an OkHttp client and data source.
 */
object ProtectedStreamHttp {
    /**
     * Extensions that already tell the player the container; the extension is compared in lower
     * case after the last dot of the last path segment.
     */
    private val mediaExtensions = setOf("mp4", "m4v", "mkv", "webm", "avi", "mov", "ts", "m2ts", "m3u8", "mpd", "mp3", "m4a", "aac", "flac", "wav")

    /** The non-empty string headers of a map or JSON object; empty for anything else. */
    @JvmStatic
    fun headers(raw: Any?): Map<String, String> = when (raw) {
        is Map<*, *> -> raw.entries.mapNotNull { (k, v) ->
            val key = (k as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Values are stringified, so numbers survive; null or empty values and blank keys are
            // dropped.
            val value = v?.toString()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            key to value
        }.toMap()
        is JSONObject -> raw.keys().asSequence().mapNotNull { key ->
            raw.optString(key).takeIf { key.isNotBlank() && it.isNotEmpty() && !raw.isNull(key) }?.let { key to it }
        }.toMap()
        else -> emptyMap()
    }

    /** A protected http(s) url whose path names no media container needs its MIME type probed. */
    @JvmStatic
    fun needsDiscovery(url: String, headers: Map<String, String>): Boolean {
        // A url without headers counts as unprotected and is left to the player's own detection.
        if (headers.isEmpty()) return false
        val uri = Uri.parse(url)
        if (uri.scheme != "http" && uri.scheme != "https") return false
        // A segment with no dot gives "", which is not in the set: ".../play?id=7" needs
        // discovery, while ".../movie.MKV" does not.
        val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase(Locale.ROOT)
        return extension !in mediaExtensions
    }

    /** Asks the server (HEAD, else a one-byte GET) for the stream's content type, as a media3 MIME type. */
    @JvmStatic
    @Throws(IOException::class)
    fun discoverMimeType(client: OkHttpClient, url: String, headers: Map<String, String>): String? {
        // Both requests carry the caller's headers, and the GET asks only for the first byte.
        fun request(method: String) = Request.Builder().url(url).apply {
            headers.forEach { (k, v) -> header(k, v) }
            if (method == "HEAD") head() else header("Range", "bytes=0-0")
        }.build()
        // HEAD runs first; a non-2xx answer or a missing type falls through to the ranged GET.
        // Each response is closed by use, and an IOException from execute reaches the caller.
        val type = client.newCall(request("HEAD")).execute().use { it.contentTypeIfOk() }
            ?: client.newCall(request("GET")).execute().use { it.contentTypeIfOk() }
            ?: return null
        // "application/vnd.apple.mpegurl" and "audio/x-mpegurl" both map to M3U8, while
        // "application/octet-stream" gives null.
        return when {
            "mpegurl" in type -> MimeTypes.APPLICATION_M3U8
            "dash+xml" in type -> MimeTypes.APPLICATION_MPD
            type == "video/mp2t" -> MimeTypes.VIDEO_MP2T
            type.startsWith("video/") || type.startsWith("audio/") -> type
            else -> null
        }
    }

    /**
     * Parameters after ';' are dropped, so "Video/MP4; charset=x" gives "video/mp4".
     */
    private fun Response.contentTypeIfOk(): String? =
        if (isSuccessful) header("Content-Type")?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } else null

    /**
     * One timeout covers both connect and read, and redirects are followed even when they switch
     * between http and https.
     */
    @JvmStatic
    fun client(timeoutMs: Int): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /** Data sources that read through [client], with the credentials of a url moved into headers. */
    @JvmStatic
    fun dataSourceFactory(client: OkHttpClient): DataSource.Factory = DataSource.Factory { OkHttpStreamDataSource(client) }

    /** Moves user:password credentials of the uri into a Basic Authorization header. */
    @JvmStatic
    fun withAuthHeaders(dataSpec: DataSpec): DataSpec {
        // A uri without user info is returned unchanged.
        val userInfo = dataSpec.uri.encodedUserInfo?.takeIf { it.isNotEmpty() } ?: return dataSpec
        // An explicit Authorization header takes precedence over credentials in the url.
        if (dataSpec.httpRequestHeaders.keys.any { it.equals("Authorization", ignoreCase = true) }) return dataSpec
        // User info is decoded before encoding, so "pa%40ss" is sent as "pa@ss".
        val credentials = Base64.encodeToString(Uri.decode(userInfo).toByteArray(), Base64.NO_WRAP)
        // The credentials are stripped from the authority, e.g. "user:pa%40ss@host:8080" becomes
        // "host:8080".
        val bare = dataSpec.uri.buildUpon().encodedAuthority(dataSpec.uri.encodedAuthority!!.substringAfter('@')).build()
        return dataSpec.withUri(bare).withAdditionalHeaders(mapOf("Authorization" to "Basic $credentials"))
    }

    /**
     * Holds the open response between open and close, so close can release it.
     */
    private class OkHttpStreamDataSource(private val client: OkHttpClient) : HttpDataSource {
        /**
         * Set through setRequestProperty; when a DataSpec header uses the same key, the DataSpec
         * header wins, because it is added later.
         */
        private val requestProperties = mutableMapOf<String, String>()
        private var response: Response? = null
        private var stream: InputStream? = null
        private var uri: Uri? = null

        override fun setRequestProperty(name: String, value: String) {
            requestProperties[name] = value
        }

        override fun open(dataSpec: DataSpec): Long {
            val spec = withAuthHeaders(dataSpec)
            uri = spec.uri
            val request = Request.Builder().url(spec.uri.toString()).apply {
                (requestProperties + spec.httpRequestHeaders).forEach { (k, v) -> header(k, v) }
                // A Range header is sent only for a partial read: position 1000 with no length
                // gives "bytes=1000-", and position 0 with length 500 gives "bytes=0-499".
                if (spec.position != 0L || spec.length != C.LENGTH_UNSET.toLong()) {
                    val end = if (spec.length == C.LENGTH_UNSET.toLong()) "" else "${spec.position + spec.length - 1}"
                    header("Range", "bytes=${spec.position}-$end")
                }
            }.build()
            // A connection failure becomes an open-type HttpDataSourceException, so the player
            // handles it like any other HTTP open error.
            val opened = try {
                client.newCall(request).execute()
            } catch (e: IOException) {
                throw HttpDataSource.HttpDataSourceException("Unable to connect", e, spec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
            }
            // For a non-2xx answer, the headers are copied before the response is closed, and the
            // body is not kept.
            if (!opened.isSuccessful) {
                val headers = opened.headers.toMultimap()
                opened.close()
                throw HttpDataSource.InvalidResponseCodeException(opened.code, opened.message, null, headers, spec, ByteArray(0))
            }
            response = opened
            stream = opened.body?.byteStream()
            // Returns the requested length, or else the body's length; OkHttp reports an unknown
            // length as -1, the same value as LENGTH_UNSET.
            return if (spec.length != C.LENGTH_UNSET.toLong()) spec.length else opened.body?.contentLength() ?: C.LENGTH_UNSET.toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            // With no body stream, reading reports end of input.
            val read = stream?.read(buffer, offset, length) ?: -1
            return if (read == -1) C.RESULT_END_OF_INPUT else read
        }

        override fun getUri(): Uri? = uri

        override fun getResponseHeaders(): Map<String, List<String>> = response?.headers?.toMultimap() ?: emptyMap()

        /**
         * Closing the response also closes its body stream.
         */
        override fun close() {
            stream = null
            response?.close()
            response = null
        }
    }
}

/**
 * VOD http: requests that carry headers (the protected origins' headers, added per request) go
 * through the protected factory, all others through the plain one.
 */
class VodHttpDataSource private constructor(
    private val plain: DataSource,
    private val protected: DataSource,
) : DataSource {
    /**
     * Each created source pairs a fresh plain instance with a fresh protected one.
     */
    class Factory(
        private val plainFactory: HttpDataSource.Factory,
        private val protectedFactory: DataSource.Factory,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            VodHttpDataSource(plainFactory.createDataSource(), protectedFactory.createDataSource())
    }

    /**
     * Remembers which source opened, so read, getUri, the response headers and close all go to
     * that source.
     */
    private var active: DataSource? = null

    override fun open(dataSpec: DataSpec): Long {
        val target = if (dataSpec.httpRequestHeaders.isNotEmpty() || dataSpec.uri.encodedUserInfo != null) protected else plain
        active = target
        return target.open(dataSpec)
    }

    /**
     * read needs a prior open, since active is set only there.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = active!!.read(buffer, offset, length)

    override fun getUri(): Uri? = active?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = active?.responseHeaders ?: emptyMap()

    /**
     * Only the source that opened is closed, and clearing active lets the next open choose again.
     */
    override fun close() {
        active?.close()
        active = null
    }
}
