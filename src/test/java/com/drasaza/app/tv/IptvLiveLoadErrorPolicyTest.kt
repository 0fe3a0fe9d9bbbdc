/*
 * Checks the live-stream load error policy through the retry delays it returns for built HTTP and
 * connection errors. While the live flag is true, the test expects 401, 403 and 404 to give up at
 * once, and 503 and 429 to wait for a bounded Retry-After. It expects other failures to retry
 * every second for a limited count. With the flag false, it expects the same answers as Media3's
 * default policy.
 */
package com.drasaza.app.tv

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy.LoadErrorInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class IptvLiveLoadErrorPolicyTest {
    private var live = true
    /**
     * The lambda reads the mutable field each time it runs, so a test can set live to false
     * without building a new policy.
     */
    private val policy = IptvLiveLoadErrorPolicy { live }
    private val spec = DataSpec(Uri.parse("http://h/live/u/p/1.ts"))

    private fun http(code: Int, retryAfter: String? = null, count: Int = 1): Long {
        val headers = retryAfter?.let { mapOf("retry-after" to listOf(it)) } ?: emptyMap()
        val e = HttpDataSource.InvalidResponseCodeException(code, null, null, headers, spec, ByteArray(0))
        return policy.getRetryDelayMsFor(LoadErrorInfo(null, null, e, count))
    }

    @Test
    fun rejectionsAreFatalAndThrottlingHonoursABoundedRetryAfter() {
        for (code in listOf(401, 403, 404)) assertEquals("HTTP $code", C.TIME_UNSET, http(code))
        assertEquals(5_000L, http(503))
        assertEquals(7_000L, http(429, "7"))
        // A Retry-After of 120 s is capped at 15 s, and one of 0 is raised to 1 s, so throttled
        // waits stay within 1 to 15 s.
        assertEquals(15_000L, http(503, "120"))
        assertEquals(1_000L, http(429, "0"))
        // A Retry-After that is not a number gets the same 5 s wait as no header at all.
        assertEquals(5_000L, http(429, "soon"))
        assertEquals(C.TIME_UNSET, http(503, count = 5))
        // Other HTTP failures: every second, 15 times.
        assertEquals(1_000L, http(500, count = 15))
        assertEquals(C.TIME_UNSET, http(502, count = 16))
        // A connection reset carries no status code, yet it gets the same 1 s retry as other
        // failures.
        val blip = HttpDataSource.HttpDataSourceException("reset", IOException(), spec, 2)
        assertEquals(1_000L, policy.getRetryDelayMsFor(LoadErrorInfo(null, null, blip, 3)))
        assertEquals(20, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
    }

    @Test
    fun offLiveTheDefaultPolicyApplies() {
        live = false
        // The expectation comes from a fresh default policy given the same 403 at attempt 2, so
        // this test follows whatever the library answers.
        val default = DefaultLoadErrorHandlingPolicy()
        assertEquals(default.getRetryDelayMsFor(LoadErrorInfo(null, null,
            HttpDataSource.InvalidResponseCodeException(403, null, null, null, spec, ByteArray(0)), 2)), http(403, count = 2))
        assertEquals(default.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA), policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA))
    }
}
