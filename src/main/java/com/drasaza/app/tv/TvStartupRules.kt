package com.drasaza.app.tv

import java.util.Locale

private const val DECODER_FAILURE_REASON = "player:ERROR_CODE_DECODING_FAILED"
private const val AIOSTREAMS_ERROR_SLATE_MAX_MS = 60_000L

/**
 * The key under which a failed release is remembered. Decoder failures keep their reason, so a
 * release that the device can't decode stays apart; every other reason is blanked, so a release
 * that failed for any other cause matches the blank-reason key.
 */
fun startupFailureKey(
    addonKey: String?,
    title: String,
    sizeBytes: Long,
    streamType: String,
    reason: String,
    videoId: String?,
    infohash: String?,
    directUrl: String?,
): List<Any?> = listOf(
    addonKey,
    title.trim(),
    sizeBytes,
    streamType,
    videoId,
    infohash?.lowercase(Locale.ROOT),
    directUrl,
    if (reason == DECODER_FAILURE_REASON) reason else "",
)

fun isAioStreamsSource(addonId: String?, source: String?, name: String?, directUrl: String?): Boolean =
    listOf(addonId, source, name, directUrl).any { it?.contains("aiostreams", ignoreCase = true) == true }

/** AIOStreams answers a failed stream with a short error video: a known duration under a minute. */
fun isAioStreamsErrorSlate(addonId: String?, source: String?, name: String?, directUrl: String?, durationMs: Long): Boolean =
    isAioStreamsSource(addonId, source, name, directUrl) && durationMs in 1 until AIOSTREAMS_ERROR_SLATE_MAX_MS

/** Recovery is used up when no saved source is left and it already produced candidates or ran out of attempts. */
fun startupRecoveryIsConsumed(
    hasRemainingSavedSources: Boolean,
    producedCandidates: Boolean,
    attempts: Int,
    maxAttempts: Int,
): Boolean = !hasRemainingSavedSources && (producedCandidates || attempts >= maxAttempts)

/** A result still belongs to the current startup attempt; null means it was captured outside failover. */
fun isCurrentStartupGeneration(captured: Int?, current: Int): Boolean = captured == null || captured == current

/** Whether a source's playlist holds the episode (season, episode) among its items' coordinates. */
fun startupPlaylistSatisfiesEpisode(episodes: List<Pair<Int?, Int?>>, season: Int, episode: Int): Boolean =
    episodes.any { it.first == season && it.second == episode }

/**
 * Sets the payload's content type and links each episode to the next and previous one by
 * (season, episode) order; other content gets no links.
 */
fun rebuildNavigationMaps(payload: PlaybackPayload, contentType: String) {
    payload.contentType = contentType
    if (contentType != "series") {
        payload.nextEpisodeMap = emptyMap()
        payload.prevEpisodeMap = emptyMap()
        return
    }
    val ordered = payload.items.withIndex()
        .filter { it.value.season != null && it.value.episode != null }
        .sortedWith(compareBy({ it.value.season }, { it.value.episode }))
        .map { it.index }
    payload.nextEpisodeMap = ordered.zipWithNext().toMap()
    payload.prevEpisodeMap = ordered.zipWithNext().associate { (prev, next) -> next to prev }
}

/**
 * The resume position after late metadata: while the current episode plays, the position it
 * holds stays; otherwise the inbound one, if any, replaces it.
 */
fun mergeLateMetadataResumePosition(
    existingResumePositionMs: Long,
    inboundResumePositionMs: Long?,
    playerPositionMs: Long,
    isCurrentEpisode: Boolean,
): Long = when {
    inboundResumePositionMs == null -> existingResumePositionMs
    isCurrentEpisode && playerPositionMs > 0L -> existingResumePositionMs
    else -> inboundResumePositionMs
}

/**
 * The duration after late metadata: for the current episode a duration already known (or the
 * player's) stays; otherwise a positive inbound duration replaces it.
 */
fun mergeLateMetadataDuration(
    existingDurationMs: Long?,
    inboundDurationMs: Long?,
    playerDurationMs: Long,
    isCurrentEpisode: Boolean,
): Long? = when {
    isCurrentEpisode && playerDurationMs > 0L -> existingDurationMs?.takeIf { it > 0L } ?: playerDurationMs
    inboundDurationMs != null && inboundDurationMs > 0L -> inboundDurationMs
    else -> existingDurationMs
}
