package com.drasaza.app.util

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Downloads addon subtitle files, parses SRT and WebVTT into cues sorted by start, and keeps
 * them by URL so the renderer, the line picker and auto-sync share one copy.
 */
object SubtitleCueCache {
    private val cache = ConcurrentHashMap<String, List<SubtitleCue>>()
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val TIMING = Regex("""^\s*(\S+)\s*-->\s*(\S+)""")
    private val TIME = Regex("""^(?:(\d+):)?(\d{1,2}):(\d{1,2})[,.](\d{1,3})$""")
    private val TAG = Regex("""<[^>]*>|\{\\[^}]*\}""")

    fun get(url: String): List<SubtitleCue>? = cache[url]

    /** Blocking download and parse; empty when the file can't be fetched or holds no cue. */
    fun fetch(url: String): List<SubtitleCue> {
        cache[url]?.let { return it }
        val cues = try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
                parse(response.body?.string().orEmpty())
            }
        } catch (e: Exception) {
            Log.w("SubtitleCueCache", "subtitle download failed: ${e.message}")
            emptyList()
        }
        if (cues.isNotEmpty()) cache[url] = cues
        return cues
    }

    /** SRT or WebVTT text to cues; a block without a valid timing line is skipped. */
    internal fun parse(text: String): List<SubtitleCue> {
        val cues = ArrayList<SubtitleCue>()
        val blocks = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').split(Regex("\n[ \t]*\n"))
        for (block in blocks) {
            val lines = block.lines()
            // The timing line is the first or, after an index or a cue id, the second line.
            val timingAt = lines.indexOfFirst { it.contains("-->") }
            if (timingAt !in 0..1) continue
            val m = TIMING.find(lines[timingAt]) ?: continue
            val start = parseTime(m.groupValues[1]) ?: continue
            val end = parseTime(m.groupValues[2]) ?: continue
            if (end <= start) continue
            val body = lines.drop(timingAt + 1)
                .map { decodeEntities(it.replace(TAG, "")).trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
            if (body.isNotEmpty()) cues.add(SubtitleCue(start, end, body))
        }
        cues.sortBy { it.startMs }
        return cues
    }

    private fun parseTime(s: String): Long? {
        val m = TIME.find(s) ?: return null
        val (h, min, sec, frac) = m.destructured
        if (min.toInt() > 59 || sec.toInt() > 59) return null
        val ms = frac.padEnd(3, '0').toLong()
        return ((h.ifEmpty { "0" }.toLong() * 60 + min.toLong()) * 60 + sec.toLong()) * 1000 + ms
    }

    private fun decodeEntities(s: String): String =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&")
}
