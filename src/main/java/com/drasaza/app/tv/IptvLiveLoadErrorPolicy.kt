package com.drasaza.app.tv

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Retry policy for **live** IPTV streams only.
 *
 * While [liveNow] reports a live stream:
 *  - every loadable gets a minimum of 20 retries;
 *  - HTTP 401/403/404 fail at once;
 *  - HTTP 429/503 are retried up to 4 times, honoring the provider's `Retry-After`
 *    (clamped to 1–15 s, 5 s when absent);
 *  - other HTTP data source errors are retried every second up to 15 times.
 * Otherwise the default policy applies.
 *
 * [liveNow] is sampled per call.
 */
class IptvLiveLoadErrorPolicy(
    private val liveNow: () -> Boolean,
) : DefaultLoadErrorHandlingPolicy() {

    override fun getMinimumLoadableRetryCount(dataType: Int): Int =
        if (liveNow()) 20 else super.getMinimumLoadableRetryCount(dataType)

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        if (!liveNow()) return super.getRetryDelayMsFor(loadErrorInfo)
        val httpCode = generateSequence<Throwable>(loadErrorInfo.exception) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()?.responseCode
        return when (httpCode) {
            // A real rejection never recovers by retrying: give up at once.
            401, 403, 404 -> C.TIME_UNSET
            // Throttled / transient edge — retry, honoring Retry-After when present.
            429, 503 -> if (loadErrorInfo.errorCount <= 4)
                httpRetryDelayMs(loadErrorInfo) else C.TIME_UNSET
            else -> when (loadErrorInfo.exception) {
                // Network blip: retry every second, up to 15 errors.
                is HttpDataSource.HttpDataSourceException -> if (loadErrorInfo.errorCount <= 15) 1000L
                    else C.TIME_UNSET
                else -> super.getRetryDelayMsFor(loadErrorInfo)
            }
        }
    }

    private fun httpRetryDelayMs(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        // Honor the provider's Retry-After when present, clamped to [1 s, 15 s];
        // 5 s otherwise.
        val cause = generateSequence<Throwable>(loadErrorInfo.exception) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull() ?: return 5000L
        val seconds = cause.headerFields.entries
            .firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
            ?.value?.firstOrNull()?.trim()?.toLongOrNull()
        return seconds?.times(1000)?.coerceIn(1000L, 15000L) ?: 5000L
    }
}
