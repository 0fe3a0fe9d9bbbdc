/*
 * Shared helpers for startup diagnostics. They recognise PikPak playback items, reduce media URLs
 * to origin keys, write startup-gate log lines, and normalise provider and decoder labels for
 * those lines.
 */
package com.drasaza.app.tv

import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
import android.util.Log
import com.drasaza.app.diagnostics.DiagnosticFileLog
import java.util.Locale
import java.util.regex.Pattern

internal const val PROVIDER_PIKPAK = "pikpak"
private const val STARTUP_FAILOVER_LOG_TAG = "DrasazaStartupGate"

internal fun isPikPakPlaybackItem(item: PlaybackItem?): Boolean {
    return item != null && (PROVIDER_PIKPAK.equals(item.provider, ignoreCase = true) ||
        item.url.contains("mypikpak.com"))
}

/**
 * Blank URLs and URLs that originKey rejects are skipped, and duplicate origins collapse in the
 * set.
 */
internal fun buildProtectedMediaOrigins(items: List<PlaybackItem>): Set<String> {
    return items.mapNotNull { item ->
        item.url.takeIf { it.isNotBlank() }?.let { originKey(Uri.parse(it)) }
    }.toSet()
}

internal fun originKey(uri: Uri): String? {
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if (scheme != "http" && scheme != "https") return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    val port = when {
        uri.port != -1 -> uri.port
        scheme == "http" -> 80
        scheme == "https" -> 443
        else -> -1
    }
    return "$scheme://$host:$port"
}

internal fun startupLog(message: String, warning: Boolean = false) {
    // Every message goes to the diagnostic file log; only warnings are also written to logcat.
    DiagnosticFileLog.record("android_tv_player", "startup_gate", message, if (warning) "warning" else "info")
    if (warning) Log.w(STARTUP_FAILOVER_LOG_TAG, message)
}

internal fun diagnosticProvider(provider: String?): String {
    // Lowercases, replaces each character outside a-z, 0-9, underscore, dot and hyphen with an
    // underscore, and keeps at most 32 characters. For example, "Real Debrid!" becomes
    // "real_debrid_". Null or blank input gives "-".
    return provider?.takeIf { it.isNotBlank() }?.lowercase(Locale.US)
        ?.let { Pattern.compile("[^a-z0-9_.-]").matcher(it).replaceAll("_") }
        ?.take(32)
        ?.takeIf { it.isNotBlank() }
        ?: "-"
}

internal fun androidDecoderStatus(decoderName: String): String {
    val name = decoderName.lowercase(Locale.US)
    // Known software decoder name patterns
    if (name.contains(".google.") || name.contains(".android.") ||
        name.startsWith("c2.android") || name.startsWith("c2.google") ||
        name.contains("ffmpeg")
    ) return "software"
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Any failure of the codec list query, and any name with no match, leaves the status
        // "unknown". The match compares against the original-case decoderName.
        val info = runCatching {
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.firstOrNull {
                it.name == decoderName
            }
        }.getOrNull()
        if (info?.isSoftwareOnly == true) return "software"
        if (info?.isHardwareAccelerated == true) return "hardware"
    }
    return "unknown"
}
